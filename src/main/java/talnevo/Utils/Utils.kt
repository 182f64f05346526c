package talnevo.Utils

import javax.persistence.EntityManager
import org.json.JSONObject
import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Message.Builder.buildTextMessage
import talnevo.kWebSocket.Message.Message

/**
 * Runs the block in a transaction: begin, run, commit.
 * The block gets the manager both as receiver and as parameter.
 */
fun EntityManager.withTransaction(block: EntityManager.(EntityManager) -> Unit) {
    // Works on this manager's own transaction; the block's writes reach the database at commit.
    transaction.begin()
    block(this)
    transaction.commit()
}

/**
 * {"code": code, "message": message}
 */
fun json(code: Int, message: String): JSONObject = JSONObject().put("code", code).put("message", message)

/**
 * A new JSONObject filled by the block.
 */
fun json(block: (JSONObject) -> Unit): JSONObject {
    val o = JSONObject()
    block(o)
    return o
}

/**
 * The JSONObject of the message's stringContent.
 */
fun Message.jsonFromMessage(): JSONObject = JSONObject(stringContent)

/**
 * Sends the JSONObject as a text frame.
 */
fun AbstractClient.sendJSON(json: JSONObject) = send(buildTextMessage(json.toString()))
