/*
 * Moves user data kept by an earlier storage format into the SDK's repositories, once per project.
 * migrateData is the only entry point: it reads a JSON blob from shared preferences under the key,
 * or from IOUtils storage if that is empty. It then creates or reuses a user, copies payment
 * marks, tutorial marks and a people card, and finally marks the project as migrated. The private
 * helpers each write one kind of record through coreFactory, and resetMigration clears the flag so
 * migrateData can run again.
 */
package com.eltenix.analytics.internal.migrator

import android.content.Context
import com.eltenix.analytics.internal.core.ICoreFactory
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.fromJson
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.utils.JsonPretty
import org.json.JSONArray
import org.json.JSONObject

internal class Migration(
    private val key: String,
    private val coreFactory: ICoreFactory,
    private val context: Context
) : IMigration {

    /**
     * Storage name passed to IOUtils.loadStorage when the shared-preferences blob is empty.
     */
    private val storage = "UsersStorages"
    private val prefsName = "MyPrefsFile";
    private val gender = "gender"

    /**
     * Returns an empty object when loadStorage gives null, so the caller's length check treats
     * missing and empty storage alike.
     */
    private fun loadNativeStorage(): JSONObject {
        val ioUtils = IOUtils(key, context)
        val info = ioUtils.loadStorage(storage, true)
        if (info != null) {
            return ioUtils.extractDataInJson(info)
        }
        return JSONObject()
    }

    /**
     * Any exception from the device-id lookup becomes null, which makes migrateData fall back to
     * the "deviceId" field of the JSON blob.
     */
    private fun loadCustomUUIDStorage(): String? {
        try {
            return IOUtils.loadUDIDLocally(context)
        } catch (e: java.lang.Exception) {
            return null
        }
    }

    /**
     * A missing or empty preference yields "{}", so JSONObject parsing in migrateData gets an
     * empty object and moves on to the native storage.
     */
    private fun loadUnityStorage(prefsKey: String, context: Context): String {
        val settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val result = settings?.getString(prefsKey, "")
        if (result == "" || result == null) {
            return "{}"
        } else {
            return result
        }
    }

    /**
     * Maps the stored numeric code to a label: 1 gives "Male", 2 gives "Female", and any other
     * value, such as 0 or 7, gives "Unknown".
     */
    private fun defineGender(gender: Int): String {
        return when (gender) {
            1 -> "Male"
            2 -> "Female"
            else -> "Unknown"
        }
    }

    /**
     * Reuses a stored user with the same project key and userId, so a repeated run does not insert
     * a duplicate. Otherwise it inserts a new user with id 0 and returns that object.
     */
    private fun createUser(activeProjectKey: Long, level: Int, userId: String): User {
        val users = coreFactory.userStorage.getAll(User.columnsTypes) as List<User>
        var user = users.find {
            it.projectId == activeProjectKey && it.userId == userId
        }
        if (user == null) {
            user = User(0, activeProjectKey, level, null, userId, null, null, null, false)
            coreFactory.userStorage.insert(user)
        }
        return user
    }

    /**
     * Stores one PaymentMark per array entry, keyed by project rather than user. A non-string
     * entry makes getString throw, which is logged by migrateData's catch.
     */
    private fun migrateRealPayment(activeProjectKey: Long, transactionIds: JSONArray) {
        val len = transactionIds.length()
        for (i in 0 until len) {
            val transactionId = transactionIds.getString(i)
            val paymentMark = PaymentMark(0, activeProjectKey, transactionId)
            coreFactory.paymentMarkRepository.insert(paymentMark)
        }
    }

    /**
     * Each array element must be an int step number. One TutorialMark per element is stored under
     * the migrated user.
     */
    private fun migrateTutorial(userKey: Long, tutorial: JSONArray) {
        val len = tutorial.length()
        for (i in 0 until len) {
            val tutorialMark = TutorialMark(0, userKey, tutorial.getInt(i))
            coreFactory.tutorialMarkRepository.insert(tutorialMark)
        }
    }

    /**
     * Splits the flat card into an array of single-key objects. For example, {"gender":1,"age":30}
     * becomes [{"gender":"Male"},{"age":30}], with order following keys(). The gender value is
     * converted from its code, and this string is both stored and parsed by fromJson into
     * properties.
     */
    private fun migratePeopleCard(userKey: Long, peopleCard: JSONObject) {
        val array = JSONArray()
        peopleCard.keys().forEach {
            val dataElement = JSONObject()
            if (it == gender) {
                dataElement.accumulate(it, defineGender(peopleCard.getInt(it)))
            } else {
                dataElement.accumulate(it, peopleCard.get(it))
            }
            array.put(dataElement)
        }

        val properties = fromJson(array.toString())

        val card = PeopleCard(1, userKey, array.toString(), properties, mutableListOf(), true)

        coreFactory.peopleCardRepository.insert(card)
    }

    /**
     * The row to update is matched by applicationKey. trackingAvailable keeps its current value
     * when the blob had no such field.
     */
    private fun updateProject(activeProject: Project, user: User, trackingAvailable: Boolean?) {
        // update active project
        activeProject.activeUserId = user.idKey
        activeProject.isMigrated = true
        if (trackingAvailable != null)
            activeProject.trackingAvailable = trackingAvailable
        coreFactory.projectRepository.update(
            eventParams = listOf(EventParam("applicationKey", SqlValue.String(activeProject.applicationKey))),
            activeProject
        )
    }

    /**
     * Only the first stored row is kept in sync. It is replaced in place by matching its _id, or a
     * row is inserted when the table is empty.
     */
    private fun updateCustomUUID(customUUID: String) {
        val elteNixUuidRepository = coreFactory.elteNixUuidRepository
        val uuids = elteNixUuidRepository.getAll(ElteNixUuid.columnsTypes)
        val uuid = uuids.firstOrNull()
        val newUuid = ElteNixUuid(0, customUUID)
        if (uuid == null) {
            elteNixUuidRepository.insert(newUuid)
            Logger.debug("[Migration] CustomUUID:$customUUID is insert")
        } else {
            elteNixUuidRepository.update(listOf(EventParam("_id", SqlValue.Long(uuid.idKey))), newUuid)
            Logger.debug("[Migration] CustomUUID:$customUUID is update")
        }
    }

    /**
     * Returns the whole object rather than the field, or null when the key is absent or holds JSON
     * null. Callers chain the typed getter with ?., and a wrong type still throws.
     */
    private fun hasJson(json: JSONObject, name: String): JSONObject? {
        if (json.isNull(name)) {
            return null
        } else {
            return json
        }
    }

    /**
     * Steps stop early when the project is already migrated, when both sources are empty, or when
     * users already exist for the project. They also stop when level or any user id is missing.
     * Any exception is only logged, and because updateProject runs last, isMigrated stays false
     * after a failure.
     */
    override fun migrateData(activeProject: Project) {
        try {
            if (activeProject.isMigrated) {
                return
            }

            val unityStorage = loadUnityStorage(this.key, context)
            var jsonStorage = JSONObject(unityStorage)

            if (jsonStorage.length() == 0) {
                jsonStorage = loadNativeStorage()
            }

            if (jsonStorage.length() == 0) {
                return
            }

            val users = (coreFactory.userStorage.getAll(User.columnsTypes) as List<User>).filter {
                it.projectId == activeProject.idKey
            }
            if (users.isNotEmpty()) {
                return
            }

            // The device id from the custom UUID storage wins over the JSON "deviceId". Whichever
            // is found is saved and also serves as a fallback user id.
            var deviceId = loadCustomUUIDStorage()
            if (deviceId != null) {
                updateCustomUUID(deviceId)
            } else {
                val deviceIdJson = hasJson(jsonStorage, "deviceId")
                deviceId = deviceIdJson?.getString("deviceId")
                if (deviceId != null) updateCustomUUID(deviceId)
            }

            val level = hasJson(jsonStorage, "level")?.getInt("level")
            val userId = hasJson(jsonStorage, "userId")?.getString("userId")
            val trackingAvailable =
                hasJson(jsonStorage, "trackingAvailable")?.getBoolean("trackingAvailable")
            val tutorial =
                hasJson(jsonStorage, "tutorCompletedSteps")?.getJSONArray("tutorCompletedSteps")
            val peopleCard = hasJson(jsonStorage, "userCard")?.getJSONObject("userCard")
            val transactionIds =
                hasJson(jsonStorage, "transactionIds")?.getJSONArray("transactionIds")

            if (level == null) {
                Logger.error("Migration failed: level not found")
                return
            }

            // For example, with no "userId" but a deviceId of "abc", the user is created with
            // userId "abc".
            val migratedUserId = if (userId != null) userId else deviceId
            if (migratedUserId == null) {
                Logger.error("Migration failed: userId not found")
                return
            }

            val user = createUser(activeProject.idKey, level, migratedUserId)

            if (transactionIds != null) {
                migrateRealPayment(activeProject.idKey, transactionIds)
            }

            if (tutorial != null) {
                migrateTutorial(user.idKey, tutorial)
            }

            if (peopleCard != null) {
                migratePeopleCard(user.idKey, peopleCard)
            }

            updateProject(activeProject, user, trackingAvailable)

            Logger.debug(
                "Completely migrate data with data: \n" +
                        "\t${JsonPretty.toPrettyJson(jsonStorage.toString())}"
            )
        } catch (e: Exception) {
            Logger.error("[Migration]", e)
        }
    }

    /**
     * Only clears the flag. A later migrateData still returns early if users already exist for
     * this project.
     */
    internal fun resetMigration(activeProject: Project) {
        activeProject.isMigrated = false
        coreFactory.projectRepository.update(
            eventParams = listOf(EventParam("applicationKey", SqlValue.String(activeProject.applicationKey))),
            activeProject
        )

    }
}
