/*
 * Serves the WebSocket clients of one channel. A client is accepted when its URL names the
 * channel, and it is bound only after it sends a token whose user belongs to the channel. Once
 * bound, its JSON messages can switch rooms, post a message or edit the user's own message. Each
 * event opens its own entity manager, writes its changes in transactions, and broadcasts a JSON
 * update built by generateJSON. Per-client state lives in the client's data map under "isLogged",
 * "userId" and "rid". The dispatch methods let other code push channel, room and user changes to
 * the bound clients.
 */
package talnevo.Listeners.WS

import org.json.JSONObject

import talnevo.Collections.RoomUpdate
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Service.AuthenticationService
import talnevo.Utils.jsonFromMessage
import talnevo.Utils.json
import talnevo.Utils.sendJSON
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Clients.WSClient
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.Message.Builder.buildTextMessage

/**
 * idChan is both the number that filter matches in the URL and the key used to load the Channel
 * entity.
 */
class ChannelListener(val idChan: Int) : Listener() {
    /**
     * Every connecting client is appended here, under a lock on the list itself.
     */
    private val notLoggedClients: MutableList<WSClient> = mutableListOf()

    override fun filter(c: AbstractClient): Boolean {
        val client = c as WSClient
        //Le client doit être sur la bonne URL de type : /channel/XXX
        val result = Regex("/channel/([0-9]*)")
                .find(client.url) ?: return false
        // With "/channel/" and no digits the group is empty, and an id too large for Int also
        // fails; in both cases toInt throws and the client is rejected.
        try {
            val id = result.groupValues[1].toInt()
            return id == idChan
        }catch (e: Exception)
        {
            return false
        }
    }

    /**
     * Removes the leaving user from every room of this channel, unbinds the client and tells the
     * others someone left.
     */
    override fun processClosed(e: Event) {
        val em = EntityManagerFactory.create()
        var uid = 0
        synchronized(e.client.data) {
            // A client that never authenticated has no userId, so there is nothing to clean up.
            if(e.client.data["userId"] == null)
                return em.close() //Impossible si il a été authentifié mais sécurité quand même
            uid = e.client.data["userId"] as Int
        }

        val user = em.find(User::class.java, uid)
        //Dissocier le user du salon
        val chan = em.find(Channel::class.java, idChan) ?: return em.close()
        if(user == null) return em.close()
        // Room ids are collected so that removeAll compares by id rather than by entity instance.
        val rooms = mutableListOf<Int>()
        chan.rooms.forEach { rooms.add(it.id) }

        em.withTransaction {
            user.room.removeAll { r -> rooms.contains(r.id) }
            it.merge(user)
        }

        super.unbindClient(e.client)

        //On notifie à tout le monde que rid = -1 (donc rien de plus qu'un user a quitté le chat)
        val s = generateJSON(room = RoomUpdate(-1)).toString()
        broadcast(buildTextMessage(s))
        em.close()
    }

    override fun processConnection(c: AbstractClient) {
        val client = c as WSClient
        synchronized(notLoggedClients) {
            client.enableKeepAlive()
            // false here is the value that the not-logged branch of processEvent later tests for.
            c.data["isLogged"] = false
            notLoggedClients += client
        }
    }

    override fun processEvent(e: Event) {
        // A blank frame is ignored before any JSON parsing or entity manager creation.
        if(e.message.stringContent.isBlank())
            return//Rien n'a été envoyé ?

        val json = e.message.jsonFromMessage()
        val em = EntityManagerFactory.create()
        // Login step: error code 1 means no token, 2 means an unknown token and 3 means the user
        // is not a member of this channel.
        if(e.client.data["isLogged"] == null || e.client.data["isLogged"] == false) {
            if (!json.has("token")) {
                e.client.sendJSON(json(1, "You must log in before using the service, login token not found"))
                return em.close()
            }
            val token = json.getString("token")
            val user = AuthenticationService.checkToken(token)
            if(user == null) {
                e.client.sendJSON(json(2, "Unknown token"))
                return em.close()
            }

            // forEach is inline, so return@processEvent leaves the whole handler. A login message
            // is therefore never processed further, even if it also carries "rid".
            user.channels.forEach {
                if(it.id == idChan) {
                    super.bindClient(e.client)
                    synchronized(e.client.data) {
                        e.client.data["isLogged"] = true
                        e.client.data["userId"] = user.id
                    }
                    e.client.sendJSON(json(0, "Authentication success"))
                    return@processEvent em.close()
                }
            }

            // Reached only when none of the user's channels matched.
            if(e.client.data["isLogged"] == false) {
                e.client.sendJSON(json(3, "You are not allowed in this channel"))
                return em.close()
            }
        }


        //Si le client est connecté
        var uid = 0
        synchronized(e.client.data) {
            uid = e.client.data["userId"] as Int
        }

        // Any rid must be one of this channel's rooms, otherwise code 5 is returned. This check
        // covers both room switches and messages.
        if(json.has("rid")) {
            //rid doit être celle du salon
            val chan = em.find(Channel::class.java, idChan)
            var found = false
            chan.rooms.forEach {
                if(it.id == json.getInt("rid"))
                    found = true
            }
            if(!found) {
                e.client.sendJSON(json(5, "The room id ${json.getInt("rid")} is not in this channel"))
                return em.close()
            }
        }


        //Action : changement de salon
        if(json.has("rid") && !json.has("message")) {
            //C'est une action de changement de salon pour l'utilisateur
            //On récupère le salon tmp
            val chan = em.find(Channel::class.java, idChan)
            // Leaves every room of this channel before joining the new one, so the user sits in at
            // most one room of the channel after a switch.
            val rooms = mutableListOf<Int>()
            chan.rooms.forEach { rooms.add(it.id) }

            var user = em.find(User::class.java, uid)

            em.withTransaction {
                user.room.removeAll { r -> rooms.contains(r.id) }
                // merge returns the managed copy, and reassigning user makes the later add and
                // merge work on that instance.
                user = it.merge(user)
            }

            val newRoom = em.find(Room::class.java, json.getInt("rid"))
            // Both sides of the user-room association are updated before they are merged.
            user.room.add(newRoom)
            newRoom.connectedusers.add(user)

            em.withTransaction {
                it.merge(user)
                it.merge(newRoom)
            }

            synchronized(e.client.data) {
                // The current room is also remembered on the connection.
                e.client.data["rid"] = json.getInt("rid")
            }

            //On notifie à tout le monde que rid = -2 (donc un user a changé de salon)
            val s = generateJSON(room = RoomUpdate(-2)).toString()
            broadcast(buildTextMessage(s))
            return em.close()
        }

        //Nouveau message
        if(json.has("rid") && json.has("message") && json.has("mid") && json.isNull("mid")) {
            //C'est un nouveau message que le client veut envoyé dans la bonne room
            val u = em.find(User::class.java, uid)
            // A new message needs "mid" present but null, e.g.
            // {"rid":3,"message":"hi","mid":null}; has() is true for a JSON null. If "mid" is
            // missing, the request falls to code 4.
            val r = em.find(Room::class.java, json.getInt("rid"))
            val msg = Message(json.getString("message"),
                    r,
                    u)

            r.messages.add(msg)
            u.messages.add(msg)
            // Posting also places the user in the room, on both sides.
            u.room.add(r)
            r.connectedusers.add(u)

            em.withTransaction {
                // The new message is persisted first, then both owners are merged.
                it.persist(msg)
                it.merge(u)
                it.merge(r)
            }

            // The broadcast carries only the new message under the room's id.
            val rupd = RoomUpdate(r.id)
            rupd.messages.add(msg)
            //On notifie à tout le monde le nouveau message
            val s = generateJSON(room = rupd).toString()
            broadcast(buildTextMessage(s))
        }else if(json.has("rid") && json.has("message") && json.has("mid")) {
            //C'est une modification de publication
            val u = em.find(User::class.java, uid)
            val r = em.find(Room::class.java, json.getInt("rid"))
            val msg = em.find(Message::class.java, json.getInt("mid"))
            //Le message doit appartenir à l'utilisateur et à la room indiquée
            if(msg == null || u == null || r == null || !u.messages.contains(msg) || !r.messages.contains(msg)) {
                e.client.sendJSON(json(6, "You are not allowed to edit the message ${json.getInt("mid")}"))
                return em.close()
            }
            msg.content = json.getString("message")
            em.withTransaction {
                it.merge(msg)
            }

            //On notifie à tout le monde les infos qui ont changé
            val rupd = RoomUpdate(json.getInt("rid"))
            rupd.messages.add(msg)
            val s = generateJSON(room = rupd).toString()
            broadcast(buildTextMessage(s))
        }else {
            // Code 4 covers any other shape, such as a message without "mid" or a frame without
            // "rid".
            e.client.sendJSON(json(4, "Unsupported operation"))
        }
        em.close()
    }


    fun dispatchNewChannel(chan: Channel, user: User) {
        // The return inside the inline forEach exits the method, so only the first bound client
        // with this userId is notified.
        boundClientIterator().forEach {
            //On ne signifie qu'à l'utilisateur qu'il a un nouveau channel
            if((it.data["userId"]  as Int) == user.id) {
                it.sendJSON(generateJSON(addChannel = listOf(chan)))
                return
            }
        }
    }
    fun dispatchDeleteChannel(chan: Channel, user: User) {
        // Same lookup as dispatchNewChannel: the first matching connection gets the removal and
        // the loop stops.
        boundClientIterator().forEach {
            //On ne signifie qu'à l'utilisateur qu'il a supprimé un channel
            if((it.data["userId"]  as Int) == user.id) {
                it.sendJSON(generateJSON(removeChannel = listOf(chan)))
                return
            }
        }
    }
    fun dispatchUpdateChannel(chan: Channel) {
        val s = generateJSON(updateChannel = listOf(chan)).toString()
        broadcast(buildTextMessage(s))
    }
    fun dispatchUpdateRoom(rid: Int) {
        // The update carries only the room id and no messages.
        val s = generateJSON(room = RoomUpdate(rid)).toString()
        broadcast(buildTextMessage(s))
    }
    fun dispatchNewUser(user: User) {
        val s = generateJSON(addUser = listOf(user)).toString()
        broadcast(buildTextMessage(s))
    }
    fun dispatchRemoveUser(user: User) {
        val s = generateJSON(removeUser = listOf(user)).toString()
        broadcast(buildTextMessage(s))
    }
    fun dispatchUpdateUser(user: User) {
        val s = generateJSON(updateUser = listOf(user)).toString()
        broadcast(buildTextMessage(s))
    }

    /**
     * Every payload carries all seven keys, and unused ones stay empty. room defaults to
     * RoomUpdate(-1), the same marker sent when a user leaves.
     */
    private fun generateJSON(
            addUser: List<User> = listOf(),
            removeUser: List<User> = listOf(),
            updateUser: List<User> = listOf(),
            addChannel: List<Channel> = listOf(),
            removeChannel: List<Channel> = listOf(),
            updateChannel: List<Channel> = listOf(),
            room: RoomUpdate = RoomUpdate(-1)): JSONObject = json {
        it.put("addChannel", addChannel)
        it.put("removeChannel", removeChannel)
        it.put("updateChannel", updateChannel)
        it.put("addUser", addUser)
        it.put("removeUser", removeUser)
        it.put("updateUser", updateUser)
        it.put("room", room)
    }

    /**
     * Sends a close frame with this reason to the bound clients.
     */
    fun closeChannel() = broadcast(buildCloseToken("Channel deleted"))

}
