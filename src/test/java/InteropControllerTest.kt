/*
 * Tests the interop socket on localhost:9998, through which messages tell the running chat server
 * about changes to channels, rooms and users. Each message is a length-prefixed JSON object with
 * Controller, Action and data. tell builds it and writes it on the single socket opened in setup,
 * which all tests share. Each test then reads the JSON keys that logged-in clients receive, or
 * watches connections being closed and paths being refused.
 */
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.User
import talnevo.TestClient

/**
 * The web site's interop actions on localhost:9998 reach the chat server's clients.
 * Each test has a channel of its own, which another test's closes do not reach.
 */
class InteropControllerTest {
    companion object {
        /**
         * Opened only after startChatServer so that the port is listening. Every tell in every
         * test writes through it.
         */
        lateinit var site: Socket
        lateinit var channelTest: Channel
        lateinit var roomTest: Channel
        lateinit var userTest: Channel
        val users = HashMap<String, User>()

        @BeforeClass
        @JvmStatic
        fun start() {
            channelTest = channel(0)
            roomTest = channel(0)
            userTest = channel(0)
            users["u1"] = user("u1", channelTest)
            users["u2"] = user("u2", channelTest)
            users["r1"] = user("r1", roomTest)
            users["s1"] = user("s1", userTest)
            startChatServer()
            site = Socket("localhost", 9998)
        }

        /**
         * data is inserted as raw JSON, not quoted, so callers pass an object literal.
         */
        fun tell(controller: String, action: String, data: String) =
                TestClient.interop(site, """{"Controller": "$controller", "Action": "$action", "data": $data}""")
    }

    @Test
    fun channelActions() {
        val u1 = users["u1"]!!.id
        val u2 = users["u2"]!!.id
        val u1Client = login("u1", channelTest)
        val u2Client = login("u2", channelTest)
        // The channel's rows and u1's membership exist before Create is told.
        val created = channel(0)
        join(users["u1"]!!, created)
        val cid = created.id
        tell("Channel", "Create", """{"cid": $cid, "uid": $u1}""")
        // Skips other texts until one carries a non-empty addChannel, which also lists the
        // channel's rooms.
        val added = u1Client.json { it.has("addChannel") && it.getJSONArray("addChannel").length() > 0 }
        assertEquals(cid, added.getJSONArray("addChannel").getJSONObject(0).getInt("id"))
        assertEquals(created.rooms[0].id, added.getJSONArray("addChannel").getJSONObject(0).getJSONArray("rooms").getJSONObject(0).getInt("id"))
        // member is a second connection for u1 on the new channel. It receives that channel's
        // updates, while u1Client on channelTest receives addChannel and removeChannel.
        val member = login("u1", created)

        tell("Channel", "Update", """{"cid": $cid}""")
        assertEquals(listOf(cid), member.ids("updateChannel"))

        join(users["u2"]!!, created)
        // Members of the channel see addUser with u2's id, and u2's connection elsewhere sees
        // addChannel.
        tell("Channel", "AddUser", """{"cid": $cid, "uid": $u2}""")
        assertEquals(listOf(u2), member.ids("addUser"))
        assertEquals(listOf(cid), u2Client.ids("addChannel"))

        tell("Channel", "RemoveUser", """{"cid": $cid, "uid": $u2}""")
        assertEquals(listOf(u2), member.ids("removeUser"))
        assertEquals(listOf(cid), u2Client.ids("removeChannel"))

        // After Delete, member's connection gets a close, u1 elsewhere gets removeChannel, and the
        // path refuses new clients.
        tell("Channel", "Delete", """{"cid": $cid, "uid": $u1}""")
        TestClient.poll(member.closes)
        assertEquals(listOf(cid), u1Client.ids("removeChannel"))
        TestClient.assertRefused("/channel/$cid")
        u1Client.close()
        u2Client.close()
    }

    @Test
    fun roomActions() {
        val client = login("r1", roomTest)
        val cid = roomTest.id
        val text = room(roomTest, 0).id
        tell("Room", "Create", """{"cid": $cid, "rid": $text}""")
        client.room(text)
        tell("Room", "Delete", """{"cid": $cid, "rid": $text}""")
        client.room(-1)
        tell("Room", "Update", """{"cid": $cid, "rid": ${roomTest.rooms[0].id}}""")
        client.room(roomTest.rooms[0].id)

        val audio = room(roomTest, 1).id
        tell("Room", "Create", """{"cid": $cid, "rid": $audio}""")
        // The audio path may not accept clients at once after Create, so connectWhenUp retries.
        TestClient.connectWhenUp("/audio/$audio").close()
        // Renaming an audio room keeps its audio
        tell("Room", "Update", """{"cid": $cid, "rid": $audio}""")
        client.room(audio)
        // Waits after the Update before connecting to the audio path again. If it were refused,
        // TestClient's constructor would throw.
        Thread.sleep(500)
        TestClient("/audio/$audio").close()
        client.close()
    }

    @Test
    fun userUpdateAndIgnoredMessages() {
        val s1 = users["s1"]!!.id
        val client = login("s1", userTest)
        // A non-JSON message and an unknown controller must both be ignored without closing the
        // socket. The User update after them must be the very first text the client receives.
        TestClient.interop(site, "PING")
        tell("Nobody", "Update", """{"uid": $s1}""")
        tell("User", "Update", """{"uid": $s1}""")
        val first = client.json()
        assertEquals(s1, first.getJSONArray("updateUser").getJSONObject(0).getInt("id"))
        client.close()
    }
}
