/*
 * Declares getters for the feature modules, each returning an interface from the modues package.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.abtest.IAbTestLogic
import com.eltenix.analytics.internal.modues.analytics.IAnalyticLogic
import com.eltenix.analytics.internal.modues.anticheat.IAntiCheatLogic
import com.eltenix.analytics.internal.modues.messaging.IMessaging
import com.eltenix.analytics.internal.modues.people.IPeopleLogic
import com.eltenix.analytics.internal.modues.purchases.IPurchases

internal interface IModulesFactory {
    /**
     * These are functions, not properties, so an implementation may return either a new or a
     * cached module on each call.
     */
    fun getAnalyticsLogic(): IAnalyticLogic
    fun getPurchasesLogic(): IPurchases
    fun getAntiCheatLogic(): IAntiCheatLogic
    fun getPeopleLogic(): IPeopleLogic
    fun getMessagingLogic(): IMessaging
    fun getAbTestLogic(): IAbTestLogic
}
