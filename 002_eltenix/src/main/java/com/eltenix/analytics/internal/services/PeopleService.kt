/*
 * Stores a per-user property card in a repository and applies set, increment, unset and clear
 * operations to the card of the active user. Every public member first loads that card through
 * getPeopleCard, which creates and inserts an empty one if none exists, then changes its property
 * map and writes the row back by _id. Edited keys are recorded in changedKeys so a partial card
 * holds only those keys. The updated and cleared flags signal pending work and are reset by the
 * unmark methods. Hooks set from outside are fired on change, clear, send and event generation.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterEmpty
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.getValue
import com.eltenix.analytics.internal.domain.events.people.json
import com.eltenix.analytics.internal.domain.events.people.toDouble
import com.eltenix.analytics.internal.domain.events.people.toLong
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.RemoverPattern
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Keeps no card in memory between calls: each member fetches the active user's card anew, so a
 * change lasts only if it is written back through a repository update.
 */
internal class PeopleService(
    private val stateManager: IStateManager,
    private val peopleRepository: IRepository
) : IPeopleService {

    /**
     * Optional hooks set by the owner; each is invoked with ?. so an unset hook makes the call a
     * no-op. onGeneratePeopleEvent receives the needFullCard flag passed to generatePeopleEvent.
     */
    override var onGeneratePeopleEvent: ((Boolean) -> Unit)? = null
    override var onFilledCustomParams: (() -> Unit)? = null
    override var onClearedCard: (() -> Unit)? = null
    /**
     * Fired after every write made through updateCardProperties and after clearCustomParams.
     */
    override var peopleCardIsChanged: (() -> Unit)? = null

    // Adds both values, clamping the result to the Double range on overflow
    private fun incrementDouble(
        key: String,
        oldValue: PeopleParameter,
        incValue: PeopleParameter
    ): PeopleParameterDouble {
        val valueDouble: Double = oldValue.toDouble().value
        val increment: Double = incValue.toDouble().value
        return when {
            valueDouble > 0 -> {
                when {
                    // With valueDouble = MAX_VALUE / 2 and increment = MAX_VALUE, the bound is
                    // MAX_VALUE / 2, so the result clamps to MAX_VALUE.
                    increment <= (Double.MAX_VALUE - valueDouble) -> PeopleParameterDouble(valueDouble + increment)
                    else -> {
                        Logger.error("[User Card] The incremented value [$key] is overflowing")
                        PeopleParameterDouble(Double.MAX_VALUE)
                    }
                }
            }
            else -> {
                // For a zero or negative base the lower bound is checked instead; with valueDouble
                // = -MAX_VALUE / 2 and increment = -MAX_VALUE the bound is -MAX_VALUE / 2, so the
                // result clamps to -MAX_VALUE.
                when {
                    increment >= (-Double.MAX_VALUE - valueDouble) -> PeopleParameterDouble(valueDouble + increment)
                    else -> {
                        Logger.error("[User Card] The incremented value [$key] is overflowing")
                        PeopleParameterDouble(-Double.MAX_VALUE)
                    }
                }
            }
        }
    }

    // Adds both values, clamping the result to the Long range on overflow
    private fun incrementLong(
        key: String,
        oldValue: PeopleParameter,
        incValue: PeopleParameter
    ): PeopleParameterLong {
        val valueLong: Long = oldValue.toLong().value
        val increment: Long = incValue.toLong().value
        return when {
            // Splitting by the sign of the base keeps the bound subtraction itself in range:
            // MAX_VALUE minus a positive value and MIN_VALUE minus a non-positive value cannot
            // overflow.
            valueLong > 0L -> {
                when {
                    // With valueLong = MAX_VALUE - 2 and increment = 5, the bound is 2, so the result
                    // clamps to MAX_VALUE.
                    increment <= (Long.MAX_VALUE - valueLong) -> PeopleParameterLong(valueLong + increment)
                    else -> {
                        Logger.error("[User Card] The incremented value [$key] is overflowing")
                        PeopleParameterLong(Long.MAX_VALUE)
                    }
                }
            }
            else -> {
                when {
                    // With valueLong = -3 and increment = MIN_VALUE the bound is MIN_VALUE + 3, so
                    // the result clamps to MIN_VALUE.
                    increment >= (Long.MIN_VALUE - valueLong) -> PeopleParameterLong(valueLong + increment)
                    else -> {
                        Logger.error("[User Card] The incremented value [$key] is overflowing")
                        PeopleParameterLong(Long.MIN_VALUE)
                    }
                }
            }
        }
    }

    /**
     * Reads every stored card and picks the one whose userId equals the active user's idKey; on a
     * miss it inserts a fresh card for that user, so callers always get a card.
     */
    private fun getPeopleCard(): PeopleCard {
        val user = stateManager.getActiveUser()
        val peopleCards =
            peopleRepository.getAll(PeopleCard.columnsTypes) as List<PeopleCard>
        return peopleCards.find {
            it.userId == user.idKey
        } ?: PeopleCard(userId = user.idKey).also { peopleRepository.insert(it) }
    }

    /**
     * Keeps changedKeys free of duplicates, so a key edited many times is listed once.
     */
    private fun addChangedKeys(peopleCard: PeopleCard, key: String) {
        if(!peopleCard.changedKeys.contains(key)) {
            peopleCard.changedKeys.add(key)
        }
    }

    /**
     * Shared save step: re-serialises properties into json, sets the updated flag that
     * isNeedToSend reports, writes the row matched by _id, then notifies peopleCardIsChanged.
     */
    private fun updateCardProperties(peopleCard: PeopleCard) {
        peopleCard.json = peopleCard.properties.json()
        peopleCard.updated = true
        peopleRepository.update(listOf(EventParam("_id", SqlValue.Long(peopleCard.idKey))), peopleCard)
        peopleCardIsChanged?.invoke()
    }

    override val isNeedToSend: Boolean get() = getPeopleCard().updated
    override val isNeedToClear: Boolean get() = getPeopleCard().cleared

    override fun getParameters(needFullCard: Boolean): MutableMap<String, PeopleParameter> {
        val peopleCard = getPeopleCard()
        return when {
            // A partial card holds only keys edited since the last clearChangedKeys; for example,
            // properties {a, b, c} with changedKeys [b] gives {b}.
            needFullCard -> peopleCard.properties
            else -> peopleCard.properties.filterKeys { peopleCard.changedKeys.contains(it) }.toMutableMap()
        }
    }

    /**
     * Writes the card directly instead of through updateCardProperties, so the updated flag and
     * json stay as they were and no change hook fires.
     */
    override fun clearChangedKeys() {
        val peopleCard = getPeopleCard()
        peopleCard.changedKeys.clear()
        peopleRepository.update(listOf(EventParam("_id", SqlValue.Long(peopleCard.idKey))), peopleCard)
    }

    /**
     * Keys are collected into a list first so the map is not modified while its entries are being
     * iterated.
     */
    override fun removeNulls() {
        val peopleCard = getPeopleCard()
        peopleCard.properties.entries.filter {
            it.value is PeopleParameterEmpty
        }.map {
            it.key
        }.forEach { peopleCard.properties.remove(it) }
        updateCardProperties(peopleCard)
    }

    override fun setValue(key: String, parameter: PeopleParameter) {
        val peopleCard = getPeopleCard()
        // When the stored value equals the new one by equals, nothing is saved and the key is not
        // marked as changed.
        if(peopleCard.properties[key] != parameter) {
            peopleCard.properties[key] = parameter
            addChangedKeys(peopleCard, key)
            updateCardProperties(peopleCard)
            Logger.info("Value [${parameter.getValue()}] for the key [$key] was set successfully", null)
        }
    }

    /**
     * The handler runs synchronously and receives null when the key is absent.
     */
    override fun getValue(key: String, handler: (value: PeopleParameter?) -> Unit) {
        val peopleCard = getPeopleCard()
        handler(peopleCard.properties[key])
    }

    override fun increment(key: String, value: PeopleParameter) {
        val peopleCard = getPeopleCard()
        val savedParam = peopleCard.properties[key]
        var isSuccess = true
        lateinit var incrementedValue: PeopleParameter
        // With no stored value, the increment itself becomes the value, whatever its type.
        if (savedParam != null) {
            when {
                // Any mix involving a Double goes through incrementDouble, so a stored Long plus a
                // Double is saved as a Double: 5 plus 2.5 stores 7.5. Only Long plus Long stays a
                // Long; other types, such as an empty parameter, fall to the mismatch branch.
                savedParam is PeopleParameterDouble && value is PeopleParameterDouble ->
                    incrementedValue = incrementDouble(key, savedParam, value)
                savedParam is PeopleParameterLong && value is PeopleParameterDouble ->
                    incrementedValue = incrementDouble(key, savedParam, value)
                savedParam is PeopleParameterDouble && value is PeopleParameterLong ->
                    incrementedValue = incrementDouble(key, savedParam, value)
                savedParam is PeopleParameterLong && value is PeopleParameterLong ->
                    incrementedValue = incrementLong(key, savedParam, value)
                else -> {
                    isSuccess = false
                    Logger.error("[User Card] In the increment method an error has occurred: \n\tValue [$savedParam] type does not match the increment value [$value]", null)
                }
            }
            // incrementedValue is read only here, where each successful branch has assigned it.
            if (isSuccess) {
                peopleCard.properties[key] = incrementedValue
                addChangedKeys(peopleCard, key)
                Logger.info("[User Card] Value [${peopleCard.properties[key]}] for the key [$key] was successfully incremented", null)
            }
        } else {
            peopleCard.properties[key] = value
            addChangedKeys(peopleCard, key)
            Logger.info("[User Card] Value [${value}] for the key [$key] was set successfully")
        }
        // Runs for every outcome, including a type mismatch, so the card is saved and marked
        // updated each time.
        updateCardProperties(peopleCard)
    }

    override fun unset(properties: List<String>) {
        val peopleCard = getPeopleCard()
        properties.forEach {
            // Unset keys keep an empty marker rather than being removed, so a partial card still
            // carries them; removeNulls later drops these markers.
            peopleCard.properties[it] = PeopleParameterEmpty()
            addChangedKeys(peopleCard, it)
        }
        Logger.info("[User Card] Properties for the key $properties was successfully unset", null)
        updateCardProperties(peopleCard)
    }

    override fun clearUser() {
        val peopleCard = getPeopleCard()
        peopleCard.properties.clear()
        // isNeedToClear reports this flag until unmarkCleared resets it; changedKeys is left as it
        // is.
        peopleCard.cleared = true
        updateCardProperties(peopleCard)

        // Fired only after the emptied card has been saved.
        onClearedCard?.invoke()
        Logger.info("[User Card] All user data was successfully cleared")
    }

    /**
     * Only forwards to the onFilledCustomParams hook; the card is neither read nor changed here.
     */
    override fun sendPeopleCard() {
        onFilledCustomParams?.invoke()
    }

    override fun clearCustomParams() {
        val peopleCard = getPeopleCard()
        // Keeps only reserved keys, for which PeopleReservedKeys.contains returns non-null. The
        // card is saved directly, so updated and changedKeys are left unchanged.
        peopleCard.properties = peopleCard.properties.filterKeys {
            PeopleReservedKeys.contains(it) != null
        }.toMutableMap()

        peopleCard.json = peopleCard.properties.json()
        peopleRepository.update(listOf(EventParam("_id", SqlValue.Long(peopleCard.idKey))), peopleCard)
        peopleCardIsChanged?.invoke()
    }

    /**
     * Counts the keys that clearCustomParams would drop, those for which contains returns null.
     */
    override fun getCustomKeyParamsCount(): Int {
        return getPeopleCard().properties.filterKeys {
            PeopleReservedKeys.contains(it) == null
        }.size
    }

    override fun generatePeopleEvent(needFullCard: Boolean) {
        onGeneratePeopleEvent?.invoke(needFullCard)
    }

    /**
     * Resets the flag set by updateCardProperties and leaves properties and changedKeys untouched.
     */
    override fun unmarkUpdated() {
        val peopleCard = getPeopleCard()
        peopleCard.updated = false
        peopleRepository.update(listOf(EventParam("_id", SqlValue.Long(peopleCard.idKey))), peopleCard)

    }

    override fun unmarkCleared() {
        val peopleCard = getPeopleCard()
        peopleCard.cleared = false
        peopleRepository.update(listOf(EventParam("_id", SqlValue.Long(peopleCard.idKey))), peopleCard)
    }

    /**
     * Deletes each stored card whose userId matches an idKey in users, matching rows by _id; cards
     * of all other users are kept.
     */
    override fun removeInactiveUsers(users: List<User>) {
        val idKeys = users.map { it.idKey }
        val peopleCards = peopleRepository.getAll(PeopleCard.columnsTypes) as List<PeopleCard>
        val toDelete = peopleCards.filter { idKeys.contains(it.userId) }
        val eventParams = toDelete.map { EventParam("_id", SqlValue.Long(it.idKey)) }
        when {
            // The repository delete is skipped when no card matches.
            eventParams.isNotEmpty() ->
                peopleRepository.delete(
                    toDelete,
                    eventParams,
                    RemoverPattern.JEST_ONE
                )
        }
    }
}
