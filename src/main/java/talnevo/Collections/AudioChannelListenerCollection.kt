/*
 * Holds one shared map of audio listeners, keyed by room id.
 */
package talnevo.Collections

import java.util.HashMap

import talnevo.Listeners.WS.AudioChannelListener

object AudioChannelListenerCollection {
    /**
     * Key -> id
     * Value -> AudioChannelListener
     */
    val listeners = HashMap<Int, AudioChannelListener>()
}
