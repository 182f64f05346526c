package talnevo.Collections

import org.json.JSONObject
import org.json.JSONString

import talnevo.JPA.entities.Message

/**
 * What changed in a room, written {"rid": rid, "messages": [...]}.
 * rid -1: a user left or a room was deleted, -2: a user changed room.
 */
class RoomUpdate(val rid: Int) : JSONString {
    /**
     * Written as a JSON array of each Message's getters, so each entry is {"id", "content",
     * "user"}.
     */
    val messages: MutableList<Message> = mutableListOf()

    override fun toJSONString(): String = JSONObject().put("rid", rid).put("messages", messages).toString()
}
