/*
 * Reacts to interop room actions by notifying the listener of the channel given as cid. It keeps
 * the audio listener map in step with rooms of type 1. Each call opens its own EntityManager and
 * closes it at the end. An unknown action does nothing else.
 */
package talnevo.Listeners.Interop

import org.json.JSONObject

import talnevo.Collections.AudioChannelListenerCollection
import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Room
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.AudioChannelListener
import talnevo.Listeners.WS.ChannelListener
import talnevo.kWebSocket.Server

class RoomController(val server: Server) : InteropController{
    /**
     * Method to handle the Action and the data.
     */
    override fun handleAction(action: String, data: JSONObject) {
        val em = EntityManagerFactory.create()
        when(action) {

            "Create" -> {
                println("[WS] New Room created (id:${data.getInt("rid")})")
                // The cid must already have a listener in ChannelListenerCollection. For data
                // {cid:3, rid:7}, channel 3's listener gets dispatchUpdateRoom(7), and then room 7
                // is loaded.
                val listener = ChannelListenerCollection.listeners[data.getInt("cid")] as ChannelListener
                listener.dispatchUpdateRoom(data.getInt("rid"))
                val room = em.find(Room::class.java, data.getInt("rid"))
                // A new audio room gets a listener that is registered on the server and keyed by
                // its id.
                if (room.type == 1) {
                    val arl = AudioChannelListener(room.id)
                    server.addListener(arl)
                    AudioChannelListenerCollection.listeners.put(room.id, arl)
                }
            }

            "Delete" -> {
                println("[WS] Room ${data.getInt("rid")} deleted")
                val listener = ChannelListenerCollection.listeners[data.getInt("cid")] as ChannelListener
                // Deletion passes -1 rather than the room id, and the audio listener map is left
                // as it is.
                listener.dispatchUpdateRoom(-1)
            }

            "Update" -> {
                println("[WS] Room ${data.getInt("rid")} updated")
                val listener = ChannelListenerCollection.listeners[data.getInt("cid")] as ChannelListener
                listener.dispatchUpdateRoom(data.getInt("rid"))
                val arl = AudioChannelListenerCollection.listeners.get(data.getInt("rid"))
                // Only a room that is no longer an audio room loses its listener
                if (arl != null && em.find(Room::class.java, data.getInt("rid"))?.type != 1) {
                    server.removeListener(arl)
                    AudioChannelListenerCollection.listeners.remove(arl.idRoom)
                }
            }
        }
        em.close()
    }

}
