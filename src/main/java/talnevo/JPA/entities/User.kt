package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.OneToMany
import org.json.JSONPropertyIgnore

/**
 * A user of the web site; in JSON, {"id"}.
 */
@Entity
class User {
    /**
     * The database assigns it on insert; it is 0 until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    /**
     * The rooms the user is in.
     */
    @get:JSONPropertyIgnore
    @ManyToMany
    var room: MutableSet<Room> = HashSet()

    /**
     * The channels the user is a member of.
     */
    @get:JSONPropertyIgnore
    @ManyToMany
    var channels: MutableSet<Channel> = HashSet()

    /**
     * Inverse side of Message.user, which holds the foreign key; changing this list alone stores
     * nothing.
     */
    @get:JSONPropertyIgnore
    @OneToMany(mappedBy = "user")
    var messages: MutableList<Message> = ArrayList()

    /**
     * The login token that the web site stores for the user.
     */
    @get:JSONPropertyIgnore
    var token: String? = null
}
