/*
 * Maps each channel id to its ChannelListener, shared by the interop controllers.
 */
package talnevo.Collections

import java.util.HashMap

import talnevo.Listeners.WS.ChannelListener

object ChannelListenerCollection {
    /**
     * Key -> id
     * Value -> ChannelListener
     */
    val listeners = HashMap<Int, ChannelListener>()
}
