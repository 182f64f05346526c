/*
 * Handles the interop user action "Update" by sending the user's change to the listener of each
 * channel the user belongs to; any other action is ignored.
 */
package talnevo.Listeners.Interop

import org.json.JSONObject

import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

class UserController : InteropController {
    /**
     * Method to handle the Action and the data.
     */
    override fun handleAction(action: String, data: JSONObject) {
        val em = EntityManagerFactory.create()
        when (action) {

            "Update" -> {
                println("[WS] User ${data.getInt("uid")} updated")
                val user = em.find(User::class.java, data.getInt("uid"))
                // Channels with no registered listener are skipped.
                user.channels.forEach { ChannelListenerCollection.listeners[it.id]?.dispatchUpdateUser(user) }
            }
        }
        em.close()
    }

}
