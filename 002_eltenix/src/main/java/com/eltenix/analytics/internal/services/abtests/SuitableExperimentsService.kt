/*
 * Picks which stored A/B-test experiments suit the active user by checking each experiment's
 * conditions against an incoming event or a cached audience state. Experiments are re-read from
 * two repositories on every access and narrowed to the active project and to those with a
 * runnable, unprocessed state for the active user. updateActiveAudienceState must run first: it
 * creates the audience state that BACKEND conditions read and rebuilds the event-code masks that
 * LOCAL conditions need. Passing BACKEND conditions stay marked checked until
 * removeAudienceCheckMarks, and the chosen IDs are kept in the A/B test manager.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsConditions
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.abTests.AudienceState
import com.eltenix.analytics.internal.domain.events.abTests.Condition
import com.eltenix.analytics.internal.domain.events.abTests.ConditionsType
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentsMask
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.helpfultools.Version
import com.eltenix.analytics.internal.helpfultools.VersionCompare
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository
import org.json.JSONArray
import org.json.JSONObject

/**
 * The two repositories are read in full on every access to allExperiments; nothing in this class
 * caches their contents.
 */
internal class SuitableExperimentsService(
    private val abTestExperimentsStorage: IRepository,
    private val abTestExperimentsStateStorage: IRepository,
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager
) : ISuitableExperimentsService {
    /**
     * Null until updateActiveAudienceState runs and again after resetAudienceState; while null,
     * every unchecked BACKEND condition yields no value and its experiment fails.
     */
    private var audienceState: AudienceState? = null
    /**
     * Rebuilt only in updateActiveAudienceState, so it reflects the experiment set at the last
     * audience update; an experiment without an entry here cannot pass a LOCAL condition.
     */
    private var experimentsMask: MutableList<ExperimentsMask> = mutableListOf()
    /**
     * IDs added by markAsProcessed; those experiments are hidden from allExperiments until
     * clearTemporaryProcessedExperiments. Being a list, it can hold duplicates, which does not
     * change the contains check.
     */
    private var temporaryProcessedExperiments: MutableList<Long> = mutableListOf()

    private val allExperiments: List<AbTestsExperiment>
        get() {
            val activeProject = stateManager.activeProject
            // Read once into a local so the state repository is queried once per getter call
            // rather than once per experiment.
            val experimentStateIdForActiveUser = this.experimentStateIdForActiveUser

            val all = abTestExperimentsStorage.getAll(AbTestsExperiment.getColumnsTypes())
            return buildList {
                all.forEach { entity ->
                    val experiment = entity as AbTestsExperiment
                    // Keeps an experiment only if it belongs to the active project and the active
                    // user has a runnable, unprocessed state row for it.
                    if (experiment.projectId == activeProject.idKey &&
                        experimentStateIdForActiveUser.contains(experiment.experimentId)
                    ) {
                        add(experiment)
                    }
                }
            }
        }

    /**
     * Recomputed on every access from the full state repository; rows of other users, rows with
     * runAbility false and processed experiments are dropped, and only their experiment IDs are
     * returned.
     */
    private val experimentStateIdForActiveUser: List<Long>
        get() {
            val activeUser = stateManager.getActiveUser()

            val all = abTestExperimentsStateStorage.getAll(AbTestsExperimentState.columnsTypes)
            return buildList {
                val filtered = buildList {
                    all.forEach { entity ->
                        val experimentState = entity as AbTestsExperimentState
                        if (experimentState.userId == activeUser.idKey
                            && experimentState.runAbility
                            && !temporaryProcessedExperiments.contains(experimentState.experimentId)
                        ) {
                            add(experimentState)
                        }
                    }
                }
                filtered.forEach { add(it.experimentId) }
            }
        }

    private fun updateExperimentsMask() {
        // Replaced with a new list rather than cleared, so masks of experiments that are no longer
        // returned disappear.
        experimentsMask = mutableListOf()
        allExperiments.forEach { experiment ->
            val mask = ExperimentsMask(experiment.experimentId)
            // Collects each distinct eventCode across all of the experiment's conditions, BACKEND
            // and LOCAL alike; e.g. conditions with codes A, B, A give keys [A, B].
            experiment.conditions.forEach { condition ->
                if (!mask.maskEventKeys.contains(condition.eventCode)) {
                    mask.maskEventKeys.add(condition.eventCode)
                }
            }

            // An experiment with no conditions gets no mask; checkCurrentExperiment accepts such
            // an experiment anyway, since it has nothing to check.
            if (mask.maskEventKeys.isNotEmpty()) {
                experimentsMask.add(mask)
            }
        }
    }

    /**
     * Returns the experiment's ID only if every condition not already checked yields a value that
     * satisfies its comparison; the first missing value or failed comparison returns null. An
     * experiment with no conditions, or with all of them checked, passes.
     */
    private fun checkCurrentExperiment(event: EventObject?, experiment: AbTestsExperiment): Long? {
        // Parsed once per experiment; a null event leaves it null, so any unchecked LOCAL
        // condition then fails.
        val eventJson = event?.let { JSONObject(it.eventJson) }
        // return@forEach below skips to the next condition, acting as continue.
        experiment.conditions.forEach { condition ->
            if (condition.isChecked) return@forEach
            val compareValue = searchCompareValue(condition, experiment, eventJson, event?.code) ?: return null

            val comparison = condition.comparison
            val key: String = comparison.key
            val value: String = comparison.value.toString()

            // searchPath is a list of keys, so the test below looks for an element equal to
            // "firstVersion", not a substring.
            val path = condition.searchPath
            var compareByValue = compareValue
            // Values found under "firstVersion" are compared as versions
            if (path.contains("firstVersion")) {
                // Wrapping in Version routes the value to the Version branches of compare, which
                // go through VersionCompare against the raw operand text instead of numeric or
                // string equality.
                compareByValue = Version(compareValue.toString())
            }
            val isFit = compare(key, value, compareByValue)
            if (isFit == false) {
                return null
            }
            // A passing BACKEND condition is skipped on later calls until
            // removeAudienceCheckMarks, while LOCAL conditions are evaluated on every call. Marks
            // set here persist even if a later condition fails and null is returned.
            if (condition.conditionsType == ConditionsType.BACKEND) {
                condition.isChecked = isFit
            }
        }
        return experiment.experimentId
    }

    private fun searchCompareValue(
        condition: Condition,
        experiment: AbTestsExperiment,
        eventJson: JSONObject?,
        eventCode: String?,
    ): Any? {
        // Condition types other than BACKEND and LOCAL give null, which makes the experiment fail.
        return when (condition.conditionsType) {
            ConditionsType.BACKEND -> searchAudienceValue(condition)
            ConditionsType.LOCAL -> {
                if (eventJson == null || eventCode == null) return null
                // The event is used only when its code is among this experiment's mask keys, which
                // hold the event codes of all its conditions, not just this one; without a mask
                // entry the result is null.
                experimentsMask.find { it.experimentId == experiment.experimentId }
                    ?.maskEventKeys
                    ?.takeIf { it.contains(eventCode) }
                    ?.let { searchFieldValue(eventJson, condition.searchPath) }
            }

            else -> null
        }
    }

    /**
     * Reads the audience JSON in one of two ways: if it has a non-null entry named by eventCode,
     * that entry must be an object and searchPath is walked inside it; otherwise only the first
     * searchPath element is looked up at top level. E.g. with {"x":{"a":5}}, eventCode "x" and
     * path ["a"] give 5, while eventCode "y" and path ["x"] give the object {"a":5}.
     */
    private fun searchAudienceValue(condition: Condition): Any? {
        // checkCurrentExperiment already skips checked conditions before calling here, so this
        // guard matters only for other callers.
        if (condition.isChecked) {
            return null
        }
        val audienceState = audienceState ?: return null
        val json = audienceState.getJson()
        // isNull is true both for a missing key and for an explicit JSON null.
        return if (json.isNull(condition.eventCode)) {
            val key = condition.searchPath.firstOrNull() ?: return null
            if (json.isNull(key)) {
                return null
            }
            json[key]
        } else {
            val value = json[condition.eventCode]
            // A non-object entry yields null even when the path is empty.
            if (value is JSONObject) {
                searchFieldValue(value, condition.searchPath)
            } else {
                null
            }
        }
    }

    /**
     * Walks the keys in order; a missing or null key returns null, and once the current value is
     * not a JSONObject the remaining keys are ignored. E.g. {"a":3} with ["a","b"] returns 3, and
     * an empty path returns the object itself.
     */
    private fun searchFieldValue(jsonObject: JSONObject, path: List<String>): Any? {
        var compareValue: Any = jsonObject
        for (key in path) {
            if (compareValue is JSONObject) {
                if (compareValue.isNull(key)) return null
                compareValue = compareValue[key]
            }
        }
        return compareValue
    }

    /**
     * key names the operator and value holds the condition's operand as text. A null or
     * unsupported runtime type gives false for every operator, including NOT_IN and NOT_EQUALS, as
     * does an unknown operator.
     */
    private fun compare(key: String, value: String, compareValue: Any?): Boolean {
        return try {
            when {
                // IN
                key == AbTestsConditions.IN.value -> {
                    // The operand must parse as a JSON array; IN matches when any element equals
                    // the value, or, for a JSONArray value, when the two arrays share any element.
                    when (compareValue) {
                        is Int -> JSONArray(value).contains(compareValue)
                        is Long -> JSONArray(value).contains(compareValue)
                        is Double -> JSONArray(value).contains(compareValue)
                        is String -> JSONArray(value).contains(compareValue)
                        is JSONArray -> JSONArray(value).contains(compareValue)
                        is Version -> JSONArray(value).contains(compareValue)
                        else -> false
                    }
                }
                // NOT_IN
                key == AbTestsConditions.NOT_IN.value -> {
                    when (compareValue) {
                        is Int -> !JSONArray(value).contains(compareValue)
                        is Long -> !JSONArray(value).contains(compareValue)
                        is Double -> !JSONArray(value).contains(compareValue)
                        is String -> !JSONArray(value).contains(compareValue)
                        is JSONArray -> !JSONArray(value).contains(compareValue)
                        is Version -> !JSONArray(value).contains(compareValue)
                        else -> false
                    }
                }
                // LESS
                key == AbTestsConditions.LESS.value -> {
                    // The operand text is parsed to the value's type: an Int 3 against "5" is
                    // true, but "5.5" throws NumberFormatException, which the catch below turns
                    // into false.
                    when (compareValue) {
                        is Int -> compareValue < value.toInt()
                        is Long -> compareValue < value.toLong()
                        is Double -> compareValue < value.toDouble()
                        is Version -> {
                            val compare = VersionCompare.compare(compareValue.version, value)
                            // VersionCompare may return null, which counts as no match here.
                            compare != null && compare == -1
                        }
                        else -> false
                    }
                }
                // MORE
                key == AbTestsConditions.MORE.value -> {
                    when (compareValue) {
                        is Int -> compareValue > value.toInt()
                        is Long -> compareValue > value.toLong()
                        is Double -> compareValue > value.toDouble()
                        is Version -> {
                            val compare = VersionCompare.compare(compareValue.version, value)
                            compare != null && compare == 1
                        }
                        else -> false
                    }
                }
                // EQUALS
                key == AbTestsConditions.EQUALS.value -> {
                    when (compareValue) {
                        is Int -> compareValue == value.toInt()
                        is Long -> compareValue == value.toLong()
                        is Double -> compareValue == value.toDouble()
                        is String -> compareValue == value
                        is Version -> {
                            val compare = VersionCompare.compare(compareValue.version, value)
                            compare != null && compare == 0
                        }
                        else -> false
                    }
                }
                // NOT_EQUALS
                key == AbTestsConditions.NOT_EQUALS.value -> {
                    when (compareValue) {
                        is Int -> compareValue != value.toInt()
                        is Long -> compareValue != value.toLong()
                        is Double -> compareValue!=value.toDouble()
                        is String -> compareValue != value
                        is Version ->{
                            val compare = VersionCompare.compare(compareValue.version, value)
                            // Unlike the other operators, a null from VersionCompare counts as not
                            // equal, so an unparseable version satisfies NOT_EQUALS.
                            compare == null || compare!=0
                        }
                        else -> false
                    }
                }
                // MORE_OR_EQUAL
                key == AbTestsConditions.MORE_OR_EQUAL.value -> {
                    when (compareValue) {
                        is Int -> compareValue >= value.toInt()
                        is Long -> compareValue >= value.toLong()
                        is Double -> compareValue >= value.toDouble()

                        is Version -> {
                            val compare = VersionCompare.compare(compareValue.version, value)
                            // return true exits compare directly from inside the try; otherwise
                            // equality is tested with a second, identical call.
                            if (compare != null && compare == 1) {
                                return true
                            }
                            val compareEq = VersionCompare.compare(compareValue.version, value)
                            compareEq != null && compareEq == 0
                        }

                        else -> false
                    }
                }
                // LESS_OR_EQUAL
                key == AbTestsConditions.LESS_OR_EQUAL.value -> {
                    when (compareValue) {
                        is Int -> compareValue <= value.toInt()
                        is Long -> compareValue <= value.toLong()
                        is Double -> compareValue <= value.toDouble()
                        is Version -> {
                            val compare = VersionCompare.compare(compareValue.version, value)
                            if (compare != null && compare == -1) {
                                return true
                            }
                            val compareEq = VersionCompare.compare(compareValue.version, value)
                            compareEq != null && compareEq == 0
                        }
                        else -> false
                    }
                }

                key == AbTestsConditions.BOOLEAN.value -> {
                    // Kotlin's toBoolean gives true only for "true" in any letter case, so any
                    // other operand text is read as false.
                    when (compareValue) {
                        is Boolean -> compareValue == value.toBoolean()
                        else -> false
                    }
                }

                else -> false
            }
        } catch (e: Exception) {
            // Malformed arrays, unparseable numbers and any other exception are logged and treated
            // as a failed comparison rather than propagated.
            Logger.error("compare", e)
            false
        }
    }

    /**
     * Clears the check marks of the given type only, leaving conditions of other types as they
     * are.
     */
    private fun resetCheckCondition(experiment: AbTestsExperiment, conditionsType: ConditionsType) {
        experiment.conditions.forEach { condition ->
            if (condition.conditionsType == conditionsType) {
                condition.isChecked = false
            }
        }
    }

    /**
     * Null while no audience state exists.
     */
    override fun getAudienceStateLevel(): Int? {
        return audienceState?.userLevel
    }

    override fun updateActiveAudienceState(
        localData: AudienceLocalData,
        peopleData: People,
        backendUserData: UserData?,
    ) {
        // Created lazily and then updated in place, so anything the setters below do not replace
        // carries over between updates.
        if (audienceState == null) {
            audienceState = AudienceState()
        }
        val stateKey = stateManager.platformKey
        audienceState?.let {
            it.setAudienceLocalData(localData)
            it.setPeopleEventData(peopleData)
            it.setBackendUserData(backendUserData)
            it.updateLifeTime()
            it.platformKey = stateKey
        }
        // The mask is rebuilt on every audience update from the current experiment set, so LOCAL
        // conditions of experiments added since then stay unmatched until the next call.
        updateExperimentsMask()
    }

    /**
     * Only the audience is dropped; masks and check marks remain, so BACKEND conditions already
     * checked still count as passed.
     */
    override fun resetAudienceState() {
        audienceState = null
    }

    /**
     * Clears BACKEND check marks on the experiments currently returned, so the next search
     * re-evaluates them against the audience state.
     */
    override fun removeAudienceCheckMarks() {
        allExperiments.forEach { experiment: AbTestsExperiment ->
            resetCheckCondition(experiment, ConditionsType.BACKEND)
        }
    }

    /**
     * Experiments flagged isTesting are returned unconditionally; each other experiment is
     * included only if checkCurrentExperiment returns its ID. With a null event, only experiments
     * whose unchecked conditions are all BACKEND can pass. Order follows the repository.
     */
    override fun searchSuitableExperiments(event: EventObject?): List<Long> {
        return buildList {
            allExperiments.forEach { experiment ->
                if (experiment.isTesting) {
                    add(experiment.experimentId)
                } else if (event == null) {
                    checkCurrentExperiment(null, experiment)
                        ?.let { add(it) }
                } else {
                    checkCurrentExperiment(event, experiment)
                        ?.let { add(it) }
                }
            }
        }
    }

    /**
     * A null list is stored as empty, clearing the manager's selection.
     */
    override fun setSuitableExperiments(suitableExperiments: List<Long>?) {
        abTestManager.setSuitableExperiments(suitableExperiments ?: listOf())
    }

    override fun getSuitableExperiments(): List<Long> {
        return abTestManager.getSuitableExperiments()
    }

    /**
     * Hides the IDs from later searches until clearTemporaryProcessedExperiments and removes every
     * occurrence of them from the manager's current list; e.g. suitable [1,2,3] with processed [2]
     * leaves [1,3].
     */
    override fun markAsProcessed(experimentIds: List<Long>) {
        temporaryProcessedExperiments.addAll(experimentIds)
        val updatedExperiments = getSuitableExperiments().toMutableList().apply {
            removeAll(experimentIds)
        }
        abTestManager.setSuitableExperiments(updatedExperiments)
    }

    override fun clearTemporaryProcessedExperiments() {
        temporaryProcessedExperiments.clear()
    }

    /**
     * True if the active user has at least one runnable, unprocessed experiment in the active
     * project; each call re-reads both repositories.
     */
    override fun hasLocalExperiments(): Boolean {
        return allExperiments.isNotEmpty()
    }
}

/**
 * Stops at the first match and returns false for an empty array. Strings and other values are
 * matched with equals against each element, a Version by its version string, and a JSONArray
 * argument recursively, so it is true when any element of this array is contained in the argument.
 */
fun <T> JSONArray.contains(obj: T): Boolean {
    var flag = false
    for (i: Int in 0 until length()) {
        flag = when(obj) {
            is String -> get(i).equals(obj)
            is JSONArray -> obj.contains(get(i))
            is Version -> get(i).equals(obj.version)
            else -> get(i) == obj
        }

        if (flag)
            break
    }
    return flag
}

/**
 * Returns a new list with the element appended and leaves the receiver unchanged. Kotlin member
 * functions win over extensions, so add on a MutableList, as inside buildList, still calls the
 * member.
 */
fun <T> List<T>.add(element: T): List<T> {
    val newList = toMutableList()
    newList.add(element)
    return newList
}
