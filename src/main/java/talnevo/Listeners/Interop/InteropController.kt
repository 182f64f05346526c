package talnevo.Listeners.Interop

import org.json.JSONObject

/**
 * Handles the actions of one interop Controller.
 * @see InteropDispatcher
 */
interface InteropController {
    /**
     * action names the operation; data holds its ids, such as cid and uid.
     */
    fun handleAction(action: String, data: JSONObject)
}
