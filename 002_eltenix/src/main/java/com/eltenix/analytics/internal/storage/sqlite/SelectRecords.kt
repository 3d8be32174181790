/*
 * Holds one row read from SQLite as a list of named EventParam values and turns it into a domain
 * model. Callers look up a column's value by name, or pass the row's table name to modelCast.
 * modelCast picks the matching model type's init and hands it this row.
 */
package com.eltenix.analytics.internal.storage.sqlite

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsProject
import com.eltenix.analytics.internal.domain.events.abTests.RemoteConfigParameters
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import com.eltenix.analytics.internal.storage.EventParam

/**
 * Wrapper for getting [SqlValue] from selection
 */
data class SelectRecords(val data: List<EventParam>) {

    /**
     * Returns the value of the first param with this name, so a duplicated column name yields the
     * earliest one; an absent name gives null rather than throwing.
     */
    fun getEventValue(name: String): SqlValue? {
        return data.firstOrNull { it.name == name }?.value
    }

    // Matches when the known table name contains the given tableName
    fun modelCast(tableName: String): DbModel = when {
        "projects".contains(tableName) -> Project.init(this)
        "users".contains(tableName) -> User.init(this)
        "deviceIdentifiers".contains(tableName) -> DeviceIdentifiers.init(this)
        "events".contains(tableName) -> EventObject.init(this)
        "reports".contains(tableName) -> Report.init(this)
        "currencyAccrualResources".contains(tableName) -> CurrencyAccrualResource.init(this)
        "levelResource".contains(tableName) -> LevelResource.init(this)
        "paymentMarks".contains(tableName) -> PaymentMark.init(this)
        "tutorialMarkEntry".contains(tableName) -> TutorialMark.init(this)
        "peopleCards".contains(tableName) -> PeopleCard.init(this)
        // Branches are tried top to bottom and the first known name containing tableName wins, so
        // order matters: "abTestExperiments" stops at the abTestExperiments branch, while
        // "abTestExperimentsState" is not contained in that name and reaches the state branch; a
        // fragment such as "Resource" would hit currencyAccrualResources before levelResource.
        SdkToolsEntry.tableName.contains(tableName) -> SdkTools.init(this)
        "elteNixUuid".contains(tableName) -> ElteNixUuid.init(this)
        "subscriptions".contains(tableName) -> SubscriptionInfo.init(this)
        "abTestProject".contains(tableName) -> AbTestsProject.init(this)
        "abTestExperiments".contains(tableName) -> AbTestsExperiment.init(this)
        "abTestExperimentsState".contains(tableName) -> AbTestsExperimentState.init(this)
        "autoPurchasesMarks".contains(tableName) -> AutoPurchasesMark.init(this)
        // A name that no branch contains ends in UnsupportedOperationException, so a table without
        // a branch here cannot be turned into a model.
        RemoteConfigParametersEntry.tableName.contains(tableName) -> RemoteConfigParameters.init(this)
        else -> throw UnsupportedOperationException("DbModel with tableName $tableName has no associated object")
    }
}
