/*
 * Echoes each received message back to its sender. Clients are bound on connection and unbound on
 * close through the base Listener.
 */
package talnevo

import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener

class implListener : Listener(){
    override fun processEvent(e: Event) {
        e.client.send(e.message)
    }

    override fun processClosed(e: Event) {
        super.unbindClient(e.client)
    }

    override fun processConnection(c: AbstractClient) {
        super.bindClient(c)
    }
}
