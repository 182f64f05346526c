/*
 * Tests the chat server's WebSocket handling on /channel/N against database rows that are set up
 * before the server starts. The class setup builds three channels and the users for every test.
 * Inside a transaction it adds a room presence for "present", and only then starts the server, so
 * the first test can check that starting removed it. Each test logs its own users in through
 * TestClient and sends JSON requests. It then checks the numeric code in the answer, or the
 * updates a second client receives, and reads the database back where storage matters.
 */
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.TestClient
import talnevo.Utils.withTransaction

/**
 * The chat server's jobs on /channel/N, on rows written before its start.
 * Each test has users of its own, whom another test's closes do not touch.
 */
class ChatServerTest {
    companion object {
        lateinit var chan: Channel
        lateinit var other: Channel
        lateinit var leaving: Channel
        /**
         * Filled once before any test and only read afterwards. It is keyed by the same strings
         * that the login requests use as tokens.
         */
        val users = HashMap<String, User>()

        @BeforeClass
        @JvmStatic
        fun start() {
            // chan is the only channel built with a second argument, and the tests index
            // chan.rooms[1], so chan must have at least two rooms.
            chan = channel(0, 0)
            other = channel(0)
            leaving = channel(0)
            for (name in listOf("present", "alice", "amy", "ben", "ann", "bill", "al", "bo"))
                users[name] = user(name, chan)
            users["carol"] = user("carol", other)
            users["leaver"] = user("leaver", leaving)
            users["watcher"] = user("watcher", leaving)
            // Both entities are reloaded inside this transaction so that the change is stored.
            // This has to happen before startChatServer below, or the first test would see the
            // presence still there.
            EntityManagerFactory.create().withTransaction {
                find(User::class.java, users["present"]!!.id).room.add(find(Channel::class.java, chan.id).rooms[0])
            }
            startChatServer()
        }

        /**
         * Reads the stored row rather than what the server sent, so the assertions prove that the
         * database changed.
         */
        fun content(mid: Int) = EntityManagerFactory.create().find(Message::class.java, mid).content
    }

    @Test
    fun startClearsPresenceAndRefusesUnknownPaths() {
        // The presence written in start() must be gone before any test runs.
        assertEquals(emptySet<Int>(), roomsOf(users["present"]!!))
        // Closing at once still proves that a known channel id passes the handshake.
        TestClient("/channel/${chan.id}").close()
        TestClient.assertRefused("/channel/999999")
        TestClient.assertRefused("/elsewhere")
    }

    @Test
    fun loginAnswersCodes() {
        val client = TestClient("/channel/${chan.id}")
        // Four answers on one connection: no token gives 1, an unknown token gives 2, carol (who
        // belongs to other) gives 3, and a member gives 0. The connection stays usable after each
        // refusal.
        assertEquals(1, client.request("""{"hello": 1}"""))
        assertEquals(2, client.request("""{"token": "unknown"}"""))
        assertEquals(3, client.request("""{"token": "carol"}"""))
        assertEquals(0, client.request("""{"token": "alice"}"""))
        client.close()
    }

    @Test
    fun changesRoom() {
        val amy = login("amy", chan)
        val ben = login("ben", chan)
        // For each room, amy sends only a rid. The check then expects her stored presence to be
        // exactly that one room, so a move must replace the previous room, not add to it.
        for (room in chan.rooms.reversed()) {
            amy.send("""{"rid": ${room.id}}""")
            ben.room(-2)
            assertEquals(setOf(room.id), roomsOf(users["amy"]!!))
        }
        amy.close()
        ben.close()
    }

    @Test
    fun storesAndEditsMessages() {
        val ann = login("ann", chan)
        val bill = login("bill", chan)
        val rid = chan.rooms[0].id
        // A null mid posts a new message. bill receives it, and its id is the key that content()
        // reads back.
        ann.send("""{"rid": $rid, "message": "hello", "mid": null}""")
        val posted = bill.room(rid).getJSONArray("messages").getJSONObject(0)
        assertEquals("hello", posted.getString("content"))
        assertEquals(users["ann"]!!.id, posted.getJSONObject("user").getInt("id"))
        val mid = posted.getInt("id")
        assertEquals("hello", content(mid))

        // Reusing mid edits in place: bill sees the same id with the new text, and the stored row
        // changes as well.
        ann.send("""{"rid": $rid, "message": "edited", "mid": $mid}""")
        val edited = bill.room(rid).getJSONArray("messages").getJSONObject(0)
        assertEquals(mid, edited.getInt("id"))
        assertEquals("edited", edited.getString("content"))
        assertEquals("edited", content(mid))
        ann.close()
        bill.close()
    }

    @Test
    fun refusesRequests() {
        val al = login("al", chan)
        val bo = login("bo", chan)
        val rid = chan.rooms[0].id
        al.send("""{"rid": $rid, "message": "mine", "mid": null}""")
        val mid = al.room(rid).getJSONArray("messages").getJSONObject(0).getInt("id")
        // 5 means a room outside the logged-in channel; 6 means editing someone else's message, or
        // giving a mid together with a room it is not in; 4 means there is no rid.
        assertEquals(5, al.request("""{"rid": ${other.rooms[0].id}}"""))
        assertEquals(6, bo.request("""{"rid": $rid, "message": "not yours", "mid": $mid}"""))
        assertEquals(6, al.request("""{"rid": ${chan.rooms[1].id}, "message": "other room", "mid": $mid}"""))
        assertEquals(4, al.request("""{"message": "no room"}"""))
        // None of the three refused requests changed the stored text.
        assertEquals("mine", content(mid))
        al.close()
        bo.close()
    }

    @Test
    fun leavingRemovesPresence() {
        // leaver and watcher are the only users of leaving, so watcher's updates here can only
        // come from leaver.
        val leaver = login("leaver", leaving)
        val watcher = login("watcher", leaving)
        leaver.send("""{"rid": ${leaving.rooms[0].id}}""")
        watcher.room(-2)
        // The database check below shows that closing the connection removed leaver's stored
        // presence.
        leaver.close()
        watcher.room(-1)
        assertEquals(emptySet<Int>(), roomsOf(users["leaver"]!!))
        watcher.close()
    }
}
