package talnevo.Listeners.Interop

import java.util.HashMap

import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.newFixedThreadPoolContext

import org.json.JSONObject

import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener

class InteropDispatcher: Listener(){
    //Notice : The format of the incoming interop message is JSON

    /**
     * Interop Controllers, keyed by name, to handle Actions
     */
    val controllers = HashMap<String, InteropController>()

    /**
     * Four threads, so up to four actions run at once, in no fixed order relative to each other.
     */
    val interopThreadPool = newFixedThreadPoolContext(4, "InteropThreadPool")

    /**
     * Nothing to do when a client closes
     */
    override fun processClosed(e: Event) {}

    /**
     * Nothing to do when a client connects
     */
    override fun processConnection(c: AbstractClient) {}

    /**
     * Method to reject non-specified WebSocket Connections, here, it's useless
     */
    override fun filter(c: AbstractClient)= true

    /**
     * Method to dispatch the messages
     */
    override fun processEvent(e: Event) {
        //If we received a "PING" message then we ignore it
        if(e.message.stringContent == "PING") {
            return
        }

        //Else, we get the JSON object which specifies the Controller and the action
        val json: JSONObject = JSONObject(e.message.stringContent)

        // The JSON is parsed on the receiving thread, so malformed text throws there. The lookup
        // and the action run on the pool, and need "Controller", "Action" and a "data" object.
        launch(interopThreadPool){
            val controller = controllers[json.getString("Controller")]

            // An unknown controller name is ignored and gets no reply.
            if(controller != null) {
                val action = json.getString("Action")
                val data = json.getJSONObject("data")
                controller.handleAction(action, data)
            }
        }
    }


}
