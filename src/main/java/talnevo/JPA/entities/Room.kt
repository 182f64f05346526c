/*
 * Persists a room; both of its collections are inverse sides, owned by User.room and Message.room
 * respectively.
 */
package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.OneToMany
import org.json.JSONPropertyIgnore

/**
 * A room of a channel; in JSON, {"id", "type"}.
 */
@Entity
class Room {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    /**
     * 0: text, 1: audio
     */
    var type: Int = 0

    /**
     * Membership is stored by adding the room to a User's room set and persisting that User.
     */
    @get:JSONPropertyIgnore
    @ManyToMany(mappedBy = "room")
    var connectedusers: MutableSet<User> = HashSet()

    @get:JSONPropertyIgnore
    @OneToMany(mappedBy = "room")
    var messages: MutableList<Message> = ArrayList()
}
