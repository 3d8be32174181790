/*
 * Checks, under Robolectric, that data left by the earlier library version is carried into the new
 * SQLite database when the SDK starts. The first test has three steps. It stores the legacy
 * preferences JSON under the app key and a custom device id file. It starts DTDAnalytics against a
 * local BackendStandIn and waits for the initialization callback. It then reads the project, user,
 * tutorial, payment, people card and uuid rows back through a fresh CoreFactory. A second
 * StateManager over the same database must add no rows. The second test writes a serialized
 * session to UsersStorages1 and checks what a ServicesStack start makes of it.
 */
package com.eltenix.analytics.internal.migrator

import com.eltenix.analytics.APP_KEY
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.installedApplication
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.CoreFactory
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import com.eltenix.analytics.internal.managers.CoreManager
import com.eltenix.analytics.internal.managers.DeviceManager
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.services.ServicesStack
import com.eltenix.analytics.waitFor
import com.eltenix.core.utils.IOUtils as CoreIOUtils
import com.eltenix.stubs.backend.BackendStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream
import java.io.PrintStream
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap

/**
 * Data of the earlier library version (the Unity preferences JSON and the custom device id file,
 * or the serialized session file) left on a fresh application is carried into the new database at
 * start.
 */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val appKey = APP_KEY
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Holds everything the backend prints, so a stalled initialization can show it in the waitFor
     * failure message.
     */
    private val backendLog = ByteArrayOutputStream()
    /**
     * Autoflush is on, so backendLog holds the current text whenever the failure message is built.
     */
    private val standIn = BackendStandIn(null, PrintStream(backendLog, true))

    @After
    fun stop() {
        // Stops the backend after each test; the first test starts it with start(0) and uses the
        // returned port in the proxy URL.
        standIn.stop()
    }

    @Test
    fun earlierVersionDataIsCarriedIntoNewDatabaseOnce() {
        // Each key is checked against a migrated row below. Level 7 goes on the user, steps 1, 2
        // and 5 become tutorial marks, order-31 becomes a payment mark, and the card fields become
        // people parameters.
        val legacy = JSONObject()
            .put("userId", "legacy-player")
            .put("level", 7)
            .put("tutorCompletedSteps", JSONArray(listOf(1, 2, 5)))
            .put("transactionIds", JSONArray(listOf("order-31")))
            .put("userCard", JSONObject().put("name", "Ann").put("age", 30).put("gender", 2))
            .put("deviceId", "device-from-json")
        // Saved with commit(), not apply(), so the value is written before initialize runs; mode 0
        // is the private mode.
        context.getSharedPreferences("MyPrefsFile", 0).edit().putString(appKey, legacy.toString()).commit()
        // The stored custom device id wins over the JSON's deviceId.
        CoreIOUtils.saveString(context, "store_for_udid", "legacy-device-7")
        installedApplication("com.android.vending")

        // Set before initialize so the start's requests already reach the local backend.
        Core.getAnalyticsProxy().setProxyUrl("http://127.0.0.1:" + standIn.start(0))
        var initialized = false
        DTDAnalytics.setInitializationCompleteCallback { initialized = true }
        DTDAnalytics.initialize(appKey, context)
        // The lambda yields null until the callback has flipped the flag, so waitFor only returns
        // after initialization.
        waitFor(failure = { "initialization did not complete; backend log:\n$backendLog" }) { initialized.takeIf { it } }

        // A new CoreFactory on the same context reads the rows the started SDK wrote.
        val database = CoreFactory(context)
        // single fails if there is no project for the app key, or more than one.
        val project = (database.projectRepository.getAll(Project.columnsTypes) as List<Project>)
            .single { it.applicationKey == appKey }
        assertTrue(project.isMigrated)
        val user = users(database).single { it.projectId == project.idKey && it.userId == "legacy-player" }
        assertEquals(7, user.level)
        assertEquals(listOf(1, 2, 5), tutorialSteps(database, user))
        assertEquals(listOf("order-31"), orderIds(database))
        val card = (database.peopleCardRepository.getAll(PeopleCard.columnsTypes) as List<PeopleCard>)
            .single { it.userId == user.idKey }
        assertEquals(PeopleParameterString("Ann"), card.properties["name"])
        assertEquals(PeopleParameterLong(30), card.properties["age"])
        // The gender value 2 from the JSON reads back as the text Female.
        assertEquals(PeopleParameterString("Female"), card.properties["gender"])
        val uuids = database.elteNixUuidRepository.getAll(ElteNixUuid.columnsTypes) as List<ElteNixUuid>
        // Exactly one uuid row, so the JSON's deviceId added no row of its own.
        assertEquals(listOf("legacy-device-7"), uuids.map { it.elteNixUUID })

        // A second start (StateManager built as Core builds it) finds the project migrated and
        // carries nothing again.
        StateManager(
            DeviceManager(
                database.platform,
                database.identifiersRepository,
                database.elteNixUuidRepository,
                database.toolsRepository,
                false
            ),
            CoreManager(appKey, null, database.projectRepository, database.userStorage),
            null,
            Migration(appKey, database, context)
        )
        // After the second start, each count and list is the same as before: one user, the same
        // tutorial steps and the same single payment.
        assertEquals(1, users(database).count { it.userId == "legacy-player" })
        assertEquals(listOf(1, 2, 5), tutorialSteps(database, user))
        assertEquals(listOf("order-31"), orderIds(database))
    }

    @Test
    fun earlierVersionSessionFileIsCarried() {
        // The users' storages are keyed by an object whose text is the active user's id, and no
        // tracking status was ever stored.
        val storage = DataStorage(LegacyCard(ConcurrentHashMap(mapOf("name" to "Ann"))), "player-1")
        val session = LegacySession("player-1", hashMapOf(LegacyUserKey("player-1") to storage))
        // Java serialization writes the session object into filesDir/UsersStorages1.
        ObjectOutputStream(File(context.filesDir, "UsersStorages1").outputStream()).use { it.writeObject(session) }

        // Building ServicesStack runs Migration through its StateManager. The level 4 asserted
        // below matches the text of DataStorage.toString, and the card name comes from
        // LegacyCard's map.
        val database = ServicesStack(appKey).coreFactory
        val user = users(database).single { it.userId == "player-1" }
        assertEquals(4, user.level)
        val card = (database.peopleCardRepository.getAll(PeopleCard.columnsTypes) as List<PeopleCard>)
            .single { it.userId == user.idKey }
        assertEquals(PeopleParameterString("Ann"), card.properties["name"])
    }

    /** The earlier version's serialized session: its text names the active user. */
    private class LegacySession(private val activeUser: String, private val storages: HashMap<Any, Any>) : Serializable {
        override fun toString() = "activeUser: $activeUser"
    }

    /**
     * Map key for one user's storage; its only text is the user id.
     */
    private class LegacyUserKey(private val text: String) : Serializable {
        override fun toString() = text
    }

    /** One user's storage: its text gives the level, and it holds the user card and the user id. */
    private class DataStorage(private val card: LegacyCard, private val userId: String) : Serializable {
        override fun toString() = "Level 4 $userId"
    }

    /**
     * Holds the card values; its name entry is read back as the people card's name property.
     */
    private class LegacyCard(private val values: ConcurrentHashMap<String, Any>) : Serializable

    /**
     * All user rows, cast from the repository's untyped list.
     */
    private fun users(database: CoreFactory) = database.userStorage.getAll(User.columnsTypes) as List<User>

    /**
     * Tutorial steps stored for one user's row key, in the order getAll returns them.
     */
    private fun tutorialSteps(database: CoreFactory, user: User) =
        (database.tutorialMarkRepository.getAll(TutorialMark.getColumnsTypes()) as List<TutorialMark>)
            .filter { it.userId == user.idKey }.map { it.step }

    /**
     * Order ids of all payment marks, for every user.
     */
    private fun orderIds(database: CoreFactory) =
        (database.paymentMarkRepository.getAll(PaymentMark.getColumnsTypes()) as List<PaymentMark>)
            .map { it.orderId }
}
