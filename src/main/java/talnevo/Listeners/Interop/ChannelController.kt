/*
 * Applies channel actions received from the interop socket to the live WebSocket listeners. Each
 * call opens its own EntityManager and loads the channel named by cid. Depending on the action, it
 * then registers or unregisters a ChannelListener both in ChannelListenerCollection and on the
 * server, or looks up the existing listener and dispatches to it. Every action but Create casts
 * the listener it looks up, so Create must have run for that cid first.
 */
package talnevo.Listeners.Interop

import org.json.JSONObject

import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener
import talnevo.kWebSocket.Server

class ChannelController(val server: Server) : InteropController {
    /**
     * Method to handle the Action and the data.
     */
    override fun handleAction(action: String, data: JSONObject) {
        val em = EntityManagerFactory.create()
        val cid = data.getInt("cid")
        val channel = em.find(Channel::class.java, cid)
        when (action) {

            "Create" -> {
                println("[WS] New Channel created (id:$cid)")
                val listener = ChannelListener(cid)
                ChannelListenerCollection.listeners.put(cid, listener)
                server.addListener(listener)
                val user = em.find(User::class.java, data.getInt("uid"))
                // Every channel listener, the new one included, is told of the channel and of the
                // user who made it.
                ChannelListenerCollection.listeners.values.forEach { it.dispatchNewChannel(channel, user) }
            }

            "Delete" -> {
                println("[WS] Channel $cid deleted")
                val listener = ChannelListenerCollection.listeners[cid] as ChannelListener
                listener.closeChannel()
                server.removeListener(listener)
                ChannelListenerCollection.listeners.remove(cid)
                val user = em.find(User::class.java, data.getInt("uid"))
                // The deleted channel's listener is already out of the map, so only the other
                // channels' listeners hear of it.
                ChannelListenerCollection.listeners.values.forEach { it.dispatchDeleteChannel(channel, user) }
            }

            "Update" -> {
                println("[WS] Channel $cid updated")
                val listener = ChannelListenerCollection.listeners[cid] as ChannelListener
                listener.dispatchUpdateChannel(channel)
            }

            "AddUser" -> {
                println("[WS] User ${data.getInt("uid")} added to channel $cid")
                val user = em.find(User::class.java, data.getInt("uid"))
                val listener = ChannelListenerCollection.listeners[cid] as ChannelListener
                listener.dispatchNewUser(user)
                // Beyond the channel's own listener, every listener gets the same new-channel
                // dispatch as on Create.
                ChannelListenerCollection.listeners.values.forEach { it.dispatchNewChannel(channel, user) }
            }

            "RemoveUser" -> {
                println("[WS] User ${data.getInt("uid")} removed from channel $cid")
                val user = em.find(User::class.java, data.getInt("uid"))
                val listener = ChannelListenerCollection.listeners[cid] as ChannelListener
                listener.dispatchRemoveUser(user)
                ChannelListenerCollection.listeners.values.forEach { it.dispatchDeleteChannel(channel, user) }
            }
        }
        em.close()
    }

}
