package talnevo.JPA.services

import javax.persistence.EntityManager
import javax.persistence.Persistence

/**
 * Makes EntityManagers of the persistence unit "talnevo"; system properties
 * override the settings of persistence.xml.
 */
object EntityManagerFactory {
    /**
     * Built once, on first use of the object; every EntityManager shares it.
     */
    private val factory = Persistence.createEntityManagerFactory("talnevo", System.getProperties())

    /**
     * A new manager on each call; the caller must close it.
     */
    fun create(): EntityManager = factory.createEntityManager()
}
