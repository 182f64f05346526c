/*
 * Persists a channel; the rooms list is kept through a channel_id foreign key on the room rows
 * rather than a join table.
 */
package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.OneToMany

/**
 * A channel and its rooms; in JSON, {"id", "rooms"}.
 */
@Entity
class Channel {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    @OneToMany
    @JoinColumn(name = "channel_id")
    var rooms: MutableList<Room> = ArrayList()
}
