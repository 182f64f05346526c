package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.ManyToOne
import org.json.JSONPropertyIgnore

/**
 * A message that a user wrote in a room; in JSON, {"id", "content", "user"}.
 */
@Entity
class Message(@Lob var content: String,
              @get:JSONPropertyIgnore @ManyToOne var room: Room,
              @ManyToOne var user: User) {
    /**
     * The database assigns it on insert; it is 0 until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0
}
