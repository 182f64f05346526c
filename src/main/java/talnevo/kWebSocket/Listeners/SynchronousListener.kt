package talnevo.kWebSocket.Listeners

import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Event

/**
 * Synchronous listeners are locked while their processing methods are called.
 * they are less likely to create data races, but they also they are slower
 * and might stall the WebSocket client.
 * @see Listener
 */
abstract class SynchronousListener : Listener() {
    /**
     * Unit is a single shared object, so every SynchronousListener instance locks the same
     * monitor, and callbacks of different listeners never run at the same time.
     */
    private var lock = Unit

    abstract fun synchronousProcessEvent(e: Event)

    abstract fun synchronousProcessClosed(e: Event)

    abstract fun synchronousProcessConnection(c: AbstractClient)

    override fun processEvent(e: Event) {
        synchronized(lock) { synchronousProcessEvent(e) }
    }

    override fun processClosed(e: Event) {
        synchronized(lock) { synchronousProcessClosed(e) }
    }

    override fun processConnection(c: AbstractClient) {
        synchronized(lock) { synchronousProcessConnection(c) }
    }
}
