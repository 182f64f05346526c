package talnevo.Service

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

object AuthenticationService {
    /**
     * The user whose login token it is, with its channels, else null.
     * @param token
     */
    fun checkToken(token: String): User? {
        val em = EntityManagerFactory.create()
        // The fetch join loads channels while em is open, so they stay readable after close. With
        // several matches, the first wins.
        val user = em.createQuery("select u from User u left join fetch u.channels where u.token = :token", User::class.java)
                .setParameter("token", token)
                .resultList.firstOrNull()
        em.close()
        return user
    }
}
