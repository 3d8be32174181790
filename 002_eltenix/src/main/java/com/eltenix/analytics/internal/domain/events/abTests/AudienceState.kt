/*
 * Gathers local device facts, people data and backend user data about the current user into one
 * mutable holder and renders them as one JSON object. Callers fill it through the setters in any
 * order, but updateLifeTime must run after created is known, or getJson reports an old or missing
 * lifetime.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.domain.events.people.People
import org.json.JSONObject
import kotlin.math.floor

internal class AudienceState {

    private var displayDiagonal: Double? = null // Platform data
    private var country: String? = null
    private var language: String? = null
    private var source: String? = null
    var userLevel: Int? = null
        private set

    private var people: People? = null

    /**
     * Not written by getJson.
     */
    var platformKey: String? = null

    private var payer: Boolean = false // Backend data
    private var lifetime: Long? = null
    private var created: Long? = null
    private var firstVersion: String? = null
    private var isNewUser: Boolean? = null
    private var payingCapacity: Long? = null
    private var paymentsCount: Long? = null
    private var paymentsSum: Double? = null
    private var sbsPaymentsCount: Long? = null
    private var sbsPaymentsSum: Double? = null
    private var sbsStatus: Long? = null
    private var channel: Long? = null
    private var campaign: Long? = null

    /**
     * Null fields are left out, because org.json's accumulate drops a mapping given null, while
     * payingUser is always present; people is nested by reparsing its json string, which throws
     * JSONException if that string is not a valid object.
     */
    fun getJson(): JSONObject {
        return JSONObject().apply {
            accumulate("displayDiagonal", displayDiagonal)
            accumulate("country", country)
            accumulate("language", language)
            accumulate("source", source)
            accumulate("level", userLevel)
            people?.let { accumulate("pl", JSONObject(it.json)) }
            accumulate("payingUser", payer)
            accumulate("lifetime", lifetime)
            accumulate("created", created)
            accumulate("firstVersion", firstVersion)
            accumulate("newUser", isNewUser)
            accumulate("pCapacity", payingCapacity)
            accumulate("pCount", paymentsCount)
            accumulate("pSum", paymentsSum)
            accumulate("sbsCount", sbsPaymentsCount)
            accumulate("sbsSum", sbsPaymentsSum)
            accumulate("sbsStatus", sbsStatus)
            accumulate("channel", channel)
            accumulate("campaign", campaign)
        }
    }

    fun setPeopleEventData(peopleLocalData: People) {
        this.people = peopleLocalData
    }

    /**
     * Every field is overwritten, so a null in the incoming data clears the earlier value.
     */
    fun setAudienceLocalData(audienceLocalData: AudienceLocalData) {
        audienceLocalData.displayDiagonal.also { displayDiagonal = it }
        audienceLocalData.country.also { country = it }
        audienceLocalData.language.also { language = it }
        audienceLocalData.source.also { source = it }
        audienceLocalData.userLevel.also { userLevel = it }
    }

    /**
     * A null argument leaves all backend fields unchanged.
     */
    fun setBackendUserData(backendUserData: UserData?) {
        backendUserData ?: return
        // Unlike the other fields, created keeps its previous value when the backend sends none.
        backendUserData.created?.let { created = it }
        backendUserData.isNewUser.also { isNewUser = it }
        backendUserData.firstVersion.also { firstVersion = it }
        backendUserData.payingCapacity.also { payingCapacity = it }
        backendUserData.paymentsCount.also { paymentsCount = it }
        backendUserData.paymentsSum.also { paymentsSum = it }
        backendUserData.sbsPaymentsCount.also { sbsPaymentsCount = it }
        backendUserData.sbsPaymentsSum.also { sbsPaymentsSum = it }
        backendUserData.sbsStatus.also { sbsStatus = it }
        backendUserData.channel.also { channel = it }
        backendUserData.campaign.also { campaign = it }
        // payer is only ever set to true, so once a positive payment count arrives it stays true
        // for this instance.
        paymentsCount?.let {
            if (it > 0) {
                payer = true
            }
        }
    }

    // Lifetime is counted in whole days since creation
    fun updateLifeTime() {
        // Does nothing while created is null; created 129,600,000 ms ago gives 1.5, floored to 1,
        // and a future created time goes negative, e.g. -0.5 floors to -1.
        created?.let {
            lifetime = floor(
                (System.currentTimeMillis() - it) / ONE_DAY_IN_MILLISECONDS
            ).toLong()
        }
    }

    companion object {
        /**
         * A Double, so the division keeps its fraction until floor.
         */
        private const val ONE_DAY_IN_MILLISECONDS = 86_400_000.0
    }

}
