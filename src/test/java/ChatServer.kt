import java.io.PrintStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.TestClient
import talnevo.Utils.withTransaction

/** Starts the chat server (MainKt's main) on a thread and waits until its interop dispatcher is set up */
fun startChatServer() {
    val ready = CountDownLatch(1)
    // Wraps stdout to spot the line main prints once the interop dispatcher is set up. Autoflush
    // keeps the output as before.
    System.setOut(object : PrintStream(System.out, true) {
        override fun println(x: Any?) {
            super.println(x)
            if (x == "[WS] Interop dispatcher set up")
                ready.countDown()
        }
    })
    thread(isDaemon = true) { main(arrayOf()) }
    // The setup fails instead of hanging when that line never comes.
    if (!ready.await(60, TimeUnit.SECONDS))
        throw AssertionError("the chat server did not start")
}

/** A channel with a room of each type given, as the web site makes it */
fun channel(vararg types: Int): Channel {
    val channel = Channel()
    // Persisted first, so the database gives the channel its id before rooms are linked.
    EntityManagerFactory.create().withTransaction { persist(channel) }
    types.forEach { room(channel, it) }
    return channel
}

/** A new room of the channel, as the web site makes it */
fun room(channel: Channel, type: Int): Room {
    val room = Room()
    room.type = type
    EntityManagerFactory.create().withTransaction {
        persist(room)
        // Added to the managed channel, so channel_id is written at commit. The caller's copy gets
        // the room on the next line.
        find(Channel::class.java, channel.id).rooms.add(room)
    }
    channel.rooms.add(room)
    return room
}

/** A user whose login token is its name, member of the channels */
fun user(token: String, vararg channels: Channel): User {
    val user = User()
    user.token = token
    EntityManagerFactory.create().withTransaction { persist(user) }
    channels.forEach { join(user, it) }
    return user
}

fun join(user: User, channel: Channel) = EntityManagerFactory.create().withTransaction {
    // Goes through User.channels, the owning side, so the join row is stored.
    find(User::class.java, user.id).channels.add(find(Channel::class.java, channel.id))
}

/** The ids of the rooms the user is in, read from the database */
fun roomsOf(user: User): Set<Int> =
        EntityManagerFactory.create().find(User::class.java, user.id).room.map { it.id }.toSet()

fun login(token: String, channel: Channel): TestClient {
    val client = TestClient("/channel/${channel.id}")
    // The login request must answer with code 0.
    assertEquals(0, client.request("""{"token": "$token"}"""))
    return client
}

/** The room of the next update of room rid */
fun TestClient.room(rid: Int): JSONObject =
        json { it.has("room") && it.getJSONObject("room").getInt("rid") == rid }.getJSONObject("room")

/** The ids of the next update whose list key is not empty */
fun TestClient.ids(key: String): List<Int> =
        json { it.has(key) && it.getJSONArray(key).length() > 0 }.getJSONArray(key).map { (it as JSONObject).getInt("id") }
