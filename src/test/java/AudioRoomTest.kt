/*
 * Checks that a connection to the text room is refused. It also checks that, between two clients
 * of the same audio room, each receives the other's packet byte for byte. Any frame the second
 * client gets before the first client's packet must be 16384 zero bytes.
 */
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import talnevo.JPA.entities.Channel
import talnevo.TestClient

/**
 * An audio room that is in the database before the start mixes its clients' sound.
 */
class AudioRoomTest {
    companion object {
        lateinit var chan: Channel

        @BeforeClass
        @JvmStatic
        fun start() {
            chan = channel(0, 1)
            startChatServer()
        }

        /**
         * A packet of 8192 16-bit little-endian samples.
         */
        fun packet(sample: (Int) -> Int): ByteArray {
            // 8192 shorts of 2 bytes each make 16384 bytes, so the array is exactly filled.
            val buffer = ByteBuffer.allocate(16384).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until 8192)
                buffer.putShort(sample(i).toShort())
            return buffer.array()
        }

        /**
         * The frames the client gets before the packet, which must come.
         */
        fun framesBefore(client: TestClient, packet: ByteArray): List<ByteArray> {
            val before = mutableListOf<ByteArray>()
            while (true) {
                val frame = TestClient.poll(client.binaries)
                if (frame.contentEquals(packet))
                    return before
                before.add(frame)
            }
        }
    }

    @Test
    fun mixesTheOtherClientsPackets() {
        TestClient.assertRefused("/audio/${chan.rooms[0].id}")
        val a = TestClient("/audio/${chan.rooms[1].id}")
        val b = TestClient("/audio/${chan.rooms[1].id}")
        val fromA = packet { it % 1000 }
        val fromB = packet { -(it % 500) }
        // Sent before fromA; the check below requires that nothing b gets ahead of fromA carries
        // these bytes, only all-zero 16384-byte frames.
        a.sendBinary(ByteArray(16000) { 5 })
        a.sendBinary(fromA)
        b.sendBinary(fromB)
        framesBefore(a, fromB)
        val beforeA = framesBefore(b, fromA)
        assertTrue(beforeA.all { frame -> frame.size == 16384 && frame.all { it == 0.toByte() } })
        a.close()
        b.close()
    }
}
