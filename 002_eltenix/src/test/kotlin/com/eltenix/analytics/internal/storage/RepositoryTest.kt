/*
 * Checks CoreFactory's repositories against the SQLite database file. Rows inserted through one
 * Storage are read back through a new one, and an update by _id changes only its row. Deletes by
 * key work both for several keys and for one, and rerunning the upgrade keeps the rows. Each test
 * starts with the database deleted. Each Storage builds its own CoreFactory over the same context,
 * so every read goes through a fresh start on that file.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.core.CoreFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.storage.sqlite.RemoverPattern
import com.eltenix.analytics.internal.storage.sqlite.SQLiteBase
import com.eltenix.analytics.internal.storage.sqlite.SQLiteContracts
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Storage as the SDK builds it: CoreFactory's repositories over SQLiteProvider(SQLiteBase(...)).
 * Each Storage() is a fresh start of the SDK on the same database file.
 */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Inner, so it can use the test's context; each instance is a separate CoreFactory.
     */
    private inner class Storage {
        private val factory = CoreFactory(context)
        val projects = factory.projectRepository
        val users = factory.userStorage
        val events = factory.eventRepository
    }

    @Before
    fun clean() {
        // Deletes the database by name so rows from other tests do not enter the asserts.
        context.deleteDatabase(SQLiteBase.DATABASE_NAME)
    }

    @Test
    fun projectUserAndEventAreReadBackAfterReopening() {
        val first = Storage()
        val project = Project(applicationKey = "app-key")
        // insert sets idKey on the object; the assert below needs all three keys above 0.
        first.projects.insert(project)
        val user = User(projectId = project.idKey, userId = "user-1", isDefaultUser = true)
        first.users.insert(user)
        // The event's userId is the user's row key, not its userId text.
        val event = EventObject(userId = user.idKey, code = "ce", eventJson = """{"code":"ce"}""")
        first.events.insert(event)
        assertTrue(project.idKey > 0 && user.idKey > 0 && event.idKey > 0)

        val second = Storage()
        val projects = second.projects.getAll(Project.columnsTypes) as List<Project>
        assertEquals(listOf(project.idKey to "app-key"), projects.map { it.idKey to it.applicationKey })
        val users = second.users.getAll(User.columnsTypes) as List<User>
        // The user is compared whole, so every field it compares must read back equal.
        assertEquals(listOf(user), users)
        val events = second.events.getAll(EventObject.columnsTypes) as List<EventObject>
        assertEquals(
            listOf(listOf(event.idKey, user.idKey, "ce", """{"code":"ce"}""")),
            events.map { listOf(it.idKey, it.userId, it.code, it.eventJson) }
        )
    }

    @Test
    fun updateByKeyChangesOnlyThatRow() {
        val first = Storage()
        val project = Project(applicationKey = "app-key").also { first.projects.insert(it) }
        val kept = User(projectId = project.idKey, userId = "kept").also { first.users.insert(it) }
        val changed = User(projectId = project.idKey, userId = "changed").also { first.users.insert(it) }
        changed.level = 7
        changed.previousUserId = "old"
        // The parameter list selects the row to change: _id equal to changed's key.
        first.users.update(listOf(EventParam("_id", SqlValue.Long(changed.idKey))), changed)

        val users = Storage().users.getAll(User.columnsTypes) as List<User>
        // Kept still has level 1 and a null previousUserId; only changed has 7 and old.
        assertEquals(listOf(kept.userId to 1, changed.userId to 7), users.map { it.userId to it.level })
        assertEquals(listOf(null, "old"), users.map { it.previousUserId })
    }

    @Test
    fun eventsAreDeletedByTheirKeys() {
        val first = Storage()
        val project = Project(applicationKey = "app-key").also { first.projects.insert(it) }
        val user = User(projectId = project.idKey, userId = "user-1").also { first.users.insert(it) }
        val events = (1..3).map { EventObject(userId = user.idKey, code = "e$it", eventJson = "{}") }
        events.forEach { first.events.insert(it) }
        // Builds one _id parameter per event from the keys insert set.
        val byKey = { list: List<EventObject> -> list.map { EventParam("_id", SqlValue.Long(it.idKey)) } }

        // Several keys go through the "_id IN (...)" path, one key through the remover pattern.
        assertEquals(2, first.events.delete(events.take(2), byKey(events.take(2)), RemoverPattern.JEST_ONE))
        // Read through a new Storage, so the remaining rows come from the file.
        val left = Storage().events.getAll(EventObject.columnsTypes) as List<EventObject>
        assertEquals(listOf("e3"), left.map { it.code })
        // delete returns the number of rows removed: 2 above, 1 here.
        assertEquals(1, first.events.delete(left, byKey(left), RemoverPattern.JEST_ONE))
        assertEquals(0, Storage().events.getAll(EventObject.columnsTypes).size)
    }

    @Test
    fun upgradeRerunsEverySchemaStepAndKeepsRows() {
        val first = Storage()
        val project = Project(applicationKey = "app-key").also { first.projects.insert(it) }
        first.users.insert(User(projectId = project.idKey, userId = "user-1"))

        // use closes this extra SQLiteBase; onUpgrade runs from one version below the current one.
        SQLiteBase(context, SQLiteContracts).use {
            it.onUpgrade(it.writableDatabase, SQLiteBase.DATABASE_VERSION - 1, SQLiteBase.DATABASE_VERSION)
        }

        // The user row is still there after the schema steps run again.
        val users = Storage().users.getAll(User.columnsTypes) as List<User>
        assertEquals(listOf("user-1"), users.map { it.userId })
    }
}
