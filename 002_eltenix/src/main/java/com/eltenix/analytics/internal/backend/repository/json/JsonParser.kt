/*
 * Turns each backend answer body into its result type: parseConfig into a ConfigEntry,
 * parseBackendUserData into retry or identification data, parseRemoteConfig into experiments with
 * their parameters and conditions, and parseAbTestOffer into the groups the device joined. Each
 * override wraps its whole parse in a single try, so one bad field anywhere, nested helpers
 * included, discards the whole answer rather than giving a partial result. Only JSONException is
 * caught, and it is logged together with the raw body. The two public helpers throw instead of
 * catching, and in this class they are reached only from inside parseRemoteConfig's try.
 */
package com.eltenix.analytics.internal.backend.repository.json

import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.BackendUserProperties
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ExcludeEvents
import com.eltenix.analytics.internal.backend.repository.AbTestOffer
import com.eltenix.analytics.internal.backend.repository.AbTestOfferData
import com.eltenix.analytics.internal.backend.repository.BackendUserData
import com.eltenix.analytics.internal.backend.repository.BackendUserDataError
import com.eltenix.analytics.internal.backend.repository.BackendUserDataRetry
import com.eltenix.analytics.internal.backend.repository.IJsonParser
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.backend.repository.OfferErr
import com.eltenix.analytics.internal.backend.repository.Parameter
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigErr
import com.eltenix.analytics.internal.backend.repository.RemoteConfigSealedClass
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.backend.repository.UserIdentifications
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.Comparison
import com.eltenix.analytics.internal.domain.events.abTests.Condition
import com.eltenix.analytics.internal.domain.events.abTests.ConditionsType
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the backend's answers. The config keys are the ones ConfigEntry.getJson writes, so a
 * stored configuration parses back the same way; a missing key keeps its default value. Any
 * malformed answer gives the error result of its request.
 */
internal class JsonParser : IJsonParser {

    override fun parseConfig(json: String): BackendConfig = try {
        val obj = JSONObject(json)
        // Scalar fields fall back to these defaults when absent or not coercible to a number or
        // boolean, so "{}" parses successfully. In that case exclude and userProperties end up
        // null rather than taken from the defaults.
        val defaults = ConfigEntry.setDefaultConfiguration()
        ConfigEntry(
            timeForRequest = obj.optLong("timeForRequest", defaults.timeForRequest),
            countForRequest = obj.optInt("countForRequest", defaults.countForRequest),
            eventParamsCount = obj.optInt("eventParamsCount", defaults.eventParamsCount),
            sessionTimeout = obj.optLong("sessionTimeout", defaults.sessionTimeout),
            eltenixIdTimeout = obj.optLong("eltenixIdTimeout", defaults.eltenixIdTimeout),
            serverTime = obj.optLong("serverTime", defaults.serverTime),
            aliveTimeout = obj.optLong("aliveTimeout", defaults.aliveTimeout),
            userCounting = obj.optBoolean("userCounting", defaults.userCounting),
            currencyAggregationTimeout = obj.optLong("currencyAggregationTimeout", defaults.currencyAggregationTimeout),
            numberOfCurrencies = obj.optLong("numberOfCurrencies", defaults.numberOfCurrencies),
            userCardKeysCount = obj.optLong("userCardKeysCount", defaults.userCardKeysCount),
            exclude = obj.optJSONObject("exclude")?.let { parseExclude(it) },
            userProperties = obj.optJSONObject("userProperties")?.let {
                // An absent or JSON-null country yields null userProperties, not a
                // BackendUserProperties holding a null country.
                if (it.isNull("country")) null else BackendUserProperties(it.getString("country"))
            },
            sbsConfigVersion = obj.optLong("sbsConfigVersion", defaults.sbsConfigVersion),
            reportMemorySize = obj.optLong("reportMemorySize", defaults.reportMemorySize)
        )
    } catch (e: JSONException) {
        // Only a body that is not an object, or a required nested field of the wrong type (for
        // example in exclude), reaches this branch.
        Logger.error("[Backend Module] Can't parse config [$json]", e)
        ConfigErr
    }

    /**
     * Listed arguments keep the types org.json gives them (String, Integer, Long, ...), because
     * Validator.isExcluded compares them with equals.
     */
    private fun parseExclude(obj: JSONObject): ExcludeEvents {
        // A missing "excludeEvents" gives null, which is distinct from the empty map that
        // "excludeEvents": {} gives.
        val events = obj.optJSONObject("excludeEvents")?.let { eventsObject ->
            val result = mutableMapOf<String, List<Any>>()
            // Each key is an event code whose value must be an array. Anything else makes
            // getJSONArray throw, and the whole config becomes ConfigErr.
            eventsObject.keys().forEach { code ->
                val array = eventsObject.getJSONArray(code)
                // JSON nulls are dropped and every other element is kept. For example, [1, null,
                // "a"] becomes [1, "a"].
                result[code] = (0 until array.length()).map { array.get(it) }.filter { it != JSONObject.NULL }
            }
            result
        }
        // version and all are null when absent or JSON null. A value that cannot be read as a long
        // or a boolean throws, and the whole config fails.
        return ExcludeEvents(
            version = if (obj.isNull("version")) null else obj.getLong("version"),
            all = if (obj.isNull("all")) null else obj.getBoolean("all"),
            excludeEvents = events
        )
    }

    /**
     * A "retryAfter" answer asks to come back later; otherwise the ids and the user data come
     * together, each field null when absent.
     */
    override fun parseBackendUserData(json: String): BackendUserData = try {
        val obj = JSONObject(json)
        // retryAfter takes precedence over everything else. For example, {"retryAfter": 30,
        // "eltenixId": 5} gives BackendUserDataRetry(30), and the id is ignored.
        if (!obj.isNull("retryAfter")) {
            BackendUserDataRetry(obj.getLong("retryAfter"))
        } else {
            // No field is required here, so "{}" gives identifications and user data that are all
            // null rather than an error.
            SummaryBackendData(
                UserIdentifications(
                    eltenixId = obj.longOrNull("eltenixId"),
                    crossPlatformEltenixId = obj.longOrNull("crossPlatformEltenixId"),
                    eltenixIdTimestamp = obj.longOrNull("eltenixIdTimestamp")
                ),
                UserData(
                    created = obj.longOrNull("created"),
                    isNewUser = if (obj.isNull("isNewUser")) null else obj.getBoolean("isNewUser"),
                    firstVersion = if (obj.isNull("firstVersion")) null else obj.getString("firstVersion"),
                    payingCapacity = obj.longOrNull("payingCapacity"),
                    paymentsCount = obj.longOrNull("paymentsCount"),
                    paymentsSum = if (obj.isNull("paymentsSum")) null else obj.getDouble("paymentsSum"),
                    sbsPaymentsCount = obj.longOrNull("sbsPaymentsCount"),
                    sbsPaymentsSum = if (obj.isNull("sbsPaymentsSum")) null else obj.getDouble("sbsPaymentsSum"),
                    sbsStatus = obj.longOrNull("sbsStatus"),
                    channel = obj.longOrNull("channel"),
                    campaign = obj.longOrNull("campaign")
                )
            )
        }
    } catch (e: JSONException) {
        Logger.error("[Backend Module] Can't parse identification [$json]", e)
        BackendUserDataError
    }

    /**
     * {"version", "userProperties": {"country"}, "experiments": [...]}; the project id of each
     * experiment is set by the client, not by the backend.
     */
    override fun parseRemoteConfig(json: String): RemoteConfigSealedClass = try {
        val obj = JSONObject(json)
        RemoteConfig().apply {
            // A missing version becomes 0.
            version = obj.optLong("version", 0)
            // The nested object is turned back into text and parsed by UserProperties.fromJson. An
            // absent object gives null.
            userProperties = obj.optJSONObject("userProperties")?.let { UserProperties.fromJson(it.toString()) }
            // A missing "experiments" array gives an empty list rather than RemoteConfigErr.
            val experiments = obj.optJSONArray("experiments") ?: JSONArray()
            // A single malformed experiment throws, and the whole answer becomes RemoteConfigErr;
            // no partial list is kept.
            abExperiments = (0 until experiments.length()).map { parseExperiment(experiments.getJSONObject(it)) }
        }
    } catch (e: JSONException) {
        Logger.error("[Backend Module] Can't parse experiments [$json]", e)
        RemoteConfigErr
    }

    /**
     * Only experimentId is required. The other fields fall back to 0 for creationDate and
     * completionDate, -1 for updateDate, false for isTesting, and empty lists for missing
     * parameters or conditions.
     */
    private fun parseExperiment(obj: JSONObject) = AbTestsExperiment(
        experimentId = obj.getLong("experimentId"),
        creationDate = obj.optLong("creationDate", 0),
        updateDate = obj.optLong("updateDate", -1),
        completionDate = obj.optLong("completionDate", 0),
        isTesting = obj.optBoolean("isTesting", false),
        parameters = parseExperimentsParam(obj.optJSONArray("parameters") ?: JSONArray()),
        conditions = parseConditionsParamFromBase(obj.optJSONArray("conditions") ?: JSONArray())
    )

    /**
     * {"experiments": [{"id", "group"}]}; an empty list is a refused offer.
     */
    override fun parseAbTestOffer(json: String): AbTestOffer = try {
        // Unlike parseRemoteConfig, "experiments" is required here: a missing key gives OfferErr,
        // while "experiments": [] gives AbTestOfferData with an empty list.
        val experiments = JSONObject(json).getJSONArray("experiments")
        AbTestOfferData((0 until experiments.length()).map {
            val item = experiments.getJSONObject(it)
            // Both id and group are required in every item, and one bad item fails the whole
            // offer.
            InvolvedExperiment(item.getLong("id"), item.getString("group"))
        })
    } catch (e: JSONException) {
        Logger.error("[Backend Module] Can't parse offer [$json]", e)
        OfferErr
    }

    /**
     * [{"key": String, "values": {"<group>": String}}], as getParameters writes it.
     */
    fun parseExperimentsParam(array: JSONArray): List<Parameter> = (0 until array.length()).map {
        // Every item needs both key and values, or JSONException propagates to the caller.
        val item = array.getJSONObject(it)
        val values = item.getJSONObject("values")
        // Each group name in values becomes a map key. For example, {"key": "color", "values":
        // {"A": "red", "B": "blue"}} gives Parameter("color", {A=red, B=blue}).
        Parameter(item.getString("key"), values.keys().asSequence().associateWith { group -> values.getString(group) })
    }

    /**
     * [{"code", "searchPath": [String], "conditionsType", "comparison": {"key", "value"}}], as
     * Condition.toJson writes it; the type matches "backend" or "local" in any case.
     */
    fun parseConditionsParamFromBase(array: JSONArray): List<Condition> = (0 until array.length()).map {
        val item = array.getJSONObject(it)
        val path = item.getJSONArray("searchPath")
        val comparison = item.getJSONObject("comparison")
        val type = item.getString("conditionsType")
        // An unknown conditionsType is turned into a JSONException, so the enclosing parse returns
        // its error result. The comparison value keeps whatever type org.json read it as, such as
        // String, Integer or JSONObject.
        Condition(
            eventCode = item.getString("code"),
            searchPath = (0 until path.length()).map { index -> path.getString(index) }.toMutableList(),
            conditionsType = ConditionsType.getConditionType(type) ?: throw JSONException("Unknown conditionsType $type"),
            comparison = Comparison(comparison.getString("key"), comparison.get("value"))
        )
    }

    /**
     * Absent or JSON null gives null. Numbers and numeric strings become a Long ("12" gives 12),
     * and anything else throws JSONException.
     */
    private fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)
}
