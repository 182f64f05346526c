package talnevo.kWebSocket.Listeners

import java.util.concurrent.CopyOnWriteArrayList
import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Message.Message

/**
 * A listener gets the connections, messages and closes of the clients
 * that its filter accepts. Its methods run on the client's thread.
 * It may bind clients to broadcast them messages.
 * @see SynchronousListener
 */
abstract class Listener {
    /**
     * Copy-on-write, so broadcast walks a snapshot while clients bind or unbind on other threads.
     * Its iterator cannot remove.
     */
    private val boundClients = CopyOnWriteArrayList<AbstractClient>()

    abstract fun processEvent(e: Event)

    abstract fun processClosed(e: Event)

    abstract fun processConnection(c: AbstractClient)

    /**
     * Whether this listener takes the client; a client that no listener takes is refused.
     * @param c
     */
    open fun filter(c: AbstractClient): Boolean = true

    fun bindClient(c: AbstractClient) {
        boundClients.add(c)
    }

    fun unbindClient(c: AbstractClient) {
        boundClients.remove(c)
    }

    fun boundClientIterator(): Iterator<AbstractClient> = boundClients.iterator()

    fun boundClientListSize(): Int = boundClients.size

    /**
     * Sends the message to every bound client.
     * @param m
     */
    fun broadcast(m: Message) {
        // send ignores a client that has gone away, so the rest still get the message.
        for (c in boundClients)
            c.send(m)
    }
}
