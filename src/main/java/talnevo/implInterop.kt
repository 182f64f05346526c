/*
 * Answers every interop event by sending the sender the same fixed JSON interop message. Closes
 * and new connections are ignored.
 */
package talnevo

import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.InteropMessage

class implInterop: Listener(){
    override fun processEvent(e: Event) {
        val msg = InteropMessage()
        msg.add("{\"ayyyy\":\"lmao\"}")
        e.client.send(msg)
    }

    override fun processClosed(e: Event) {
    }

    override fun processConnection(c: AbstractClient) {
    }

}
