/*
 * Starts the WebSocket server and its interop endpoint, then rebuilds listener state from the
 * database before serving. Each user's room collection is cleared and saved in one transaction. A
 * ChannelListener is created for every stored channel and an AudioChannelListener for every room
 * of type 1, and each is put both in its shared collection and on the server. Only then are the
 * interop controllers installed, so interop actions can find the listeners recovered at startup.
 */
import talnevo.Collections.AudioChannelListenerCollection
import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.Interop.ChannelController
import talnevo.Listeners.Interop.InteropDispatcher
import talnevo.Listeners.Interop.RoomController
import talnevo.Listeners.Interop.UserController
import talnevo.Listeners.WS.AudioChannelListener
import talnevo.Listeners.WS.ChannelListener
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Server

fun main(args: Array<String>) {
    val server = Server("0.0.0.0", 9999, null)
    server.startInteropServer("localhost", 9998)

    println("[JPA] Initialisation")
    val em = EntityManagerFactory.create()
    println("[JPA] Successfully Initialized")

    println("[WS] Cleaning up database")
    val cleanupQuery = em.criteriaBuilder.createQuery()
    cleanupQuery.select(cleanupQuery.from(User::class.java))
    em.withTransaction {
        // The criteria query is untyped, so its results are plain objects and each one must be
        // cast to User before clearing.
        for(user in em.createQuery(cleanupQuery).resultList){
            user as User
            user.room.clear()
            persist(user)
        }
    }

    println("[WS] Recovering existing data")

    val channelQuery = em.criteriaBuilder.createQuery()
    channelQuery.select(channelQuery.from(Channel::class.java))
    val channels = em.createQuery(channelQuery).resultList
    println("   Recovered ${channels.size} channels, creating listeners")

    for(channel in channels){
        channel as Channel
        val cl = ChannelListener(channel.id)
        ChannelListenerCollection.listeners.put(channel.id, cl)
        server.addListener(cl)
    }

    val roomQuery = em.criteriaBuilder.createQuery()
    val roomRoot = roomQuery.from(Room::class.java)
    // Only rooms whose type equals 1 get an audio listener, which is the same test RoomController
    // applies on creation.
    val predicate = em.criteriaBuilder.equal(roomRoot.get<Int>("type"), 1)

    roomQuery.select(roomRoot).where(predicate)
    val rooms = em.createQuery(roomQuery).resultList
    println("   Recovered ${rooms.size} rooms, creating listeners")

    for(room in rooms){
        room as Room
        val arl = AudioChannelListener(room.id)
        AudioChannelListenerCollection.listeners.put(room.id, arl)
        server.addListener(arl)
    }

    println("[WS] All listeners were created")

    println("[WS] Creating Interop listeners")

    // Controllers are looked up by the Controller field of each interop JSON message, so these
    // keys must match that field exactly.
    val interopDispatcher = InteropDispatcher()

    interopDispatcher.controllers.put("Channel", ChannelController(server))
    interopDispatcher.controllers.put("Room", RoomController(server))
    interopDispatcher.controllers.put("User", UserController())

    server.addInteropListener(interopDispatcher)

    println("[WS] Interop dispatcher set up")

    server.block()
}
