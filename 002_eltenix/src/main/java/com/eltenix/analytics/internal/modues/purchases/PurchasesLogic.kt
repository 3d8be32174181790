/*
 * Turns payment reports into analytics events and handles restoring subscription history. Each
 * payment method reads the current session id and skips orders already marked in purchasesService.
 * For a new order it adds the event, marks the order, generates a people event and asks
 * reportService to send buffered events, in that order. Real-currency and subscription payments
 * share one mark check, while automatic purchases use another. Once autoPurchaseIsInitialized has
 * been called, isRestoreTransactionHistoryRequired answers false, whereas isNeedRestoreHistory
 * keeps asking subscriptionService.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchase
import com.eltenix.analytics.internal.domain.events.correncyPayment.RealCurrencyPayment
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionHistory
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionPayment
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.purchases.IPurchasesService
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService
import org.json.JSONObject

internal class PurchasesLogic(servicesFactory: IServicesFactory) : IPurchases {

    private val activityService: IActivityService = servicesFactory.activityService
    private val purchasesService: IPurchasesService = servicesFactory.purchasesService
    private val userService: IUserService = servicesFactory.userService
    private val eventsService: IEventsService = servicesFactory.eventsService
    private val peopleService: IPeopleService = servicesFactory.peopleService
    private val reportService: IReportService = servicesFactory.reportService
    private val subscriptionService: ISubscriptionService = servicesFactory.subscriptionService
    private val projectService: IProjectService = servicesFactory.projectService
    /**
     * Set to true by autoPurchaseIsInitialized and never cleared in this class.
     */
    private var autoPurchaseIsInitialized: Boolean = false


    override fun realCurrencyPayment(
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String
    ) {
        // Without a session the payment is dropped without logging or marking, so the same orderId
        // can still be recorded by a later call.
        val sessionId = activityService.sessionId ?: return
        if (!purchasesService.isCurrencyPaymentMarked(orderId)) {
            val userLevel = userService.userLevel
            val event = RealCurrencyPayment(
                sessionId,
                userLevel,
                price,
                orderId,
                productId,
                currencyCode,
                userService.getInProgressData()
            )
            eventsService.addEvent(event)
            // Marking comes after addEvent, so an orderId counts as used only once its event has
            // been added.
            purchasesService.markCurrencyPayment(orderId)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
        } else {
            Logger.debug("Real payment with orderId [$orderId] is already used")
        }
    }

    override fun subscriptionPayment(
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String
    ) {
        val sessionId = activityService.sessionId ?: return
        // Checks the same mark as realCurrencyPayment, so an orderId already recorded by either
        // method is logged as a renewal and not sent again.
        if (!purchasesService.isCurrencyPaymentMarked(orderId)) {
            val userLevel = userService.userLevel
            val event = SubscriptionPayment(
                sessionId,
                userLevel,
                price,
                orderId,
                productId,
                currencyCode,
                userService.getInProgressData()
            )
            eventsService.addEvent(event)
            purchasesService.markCurrencyPayment(orderId)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
        } else {
            Logger.debug("Subscription payment with orderId [$orderId] is renewal")
        }
    }

    override fun autoPayment(
        orderId: String,
        price: Double,
        productId: String,
        purchaseToken: String,
        currencyCode: String,
        paymentType: Int
    ) {
        val sessionId = activityService.sessionId ?: return
        // Automatic purchases use their own mark, so an orderId recorded here does not block
        // realCurrencyPayment or subscriptionPayment.
        if (!purchasesService.isAutoPaymentMarked(orderId)) {
            val userLevel = userService.userLevel
            val event = AutoPurchase(
                sessionId,
                userLevel,
                price,
                orderId,
                productId,
                purchaseToken,
                currencyCode,
                paymentType,
                userService.getInProgressData()
            )
            eventsService.addEvent(event)
            purchasesService.markAutoPayment(orderId)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
        } else {
            Logger.debug("An automatically tracked purchase with orderId [$orderId] is renewal")
        }
    }


    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        // After automatic purchase tracking is initialized, restoring is reported as not required,
        // whatever subscriptionService says.
        if (autoPurchaseIsInitialized)
            block(false)
        else {
            val isNeedRestoreHistory = subscriptionService.isNeedRestoreHistory()
            block(isNeedRestoreHistory)
        }
    }

    override fun subscriptionHistory(purchaseList: List<String>) {
        // Does nothing when subscriptionService reports that no restore is needed, for example
        // after markAsSendRestoredHistory has run.
        if (!subscriptionService.isNeedRestoreHistory())
            return
        val sessionId = activityService.sessionId
        if (sessionId == null) {
            Logger.error("Start subscription service is failed, sessionId is lost")
            return
        }

        // The JSONObject constructor throws JSONException on a malformed string. Because this
        // happens before markAsSendRestoredHistory, a failed parse leaves the restore still
        // pending.
        val jsonPurchases = purchaseList.map { JSONObject(it) }

        // Marked before filtering and sending, so even an empty purchaseList counts as a completed
        // restore.
        subscriptionService.markAsSendRestoredHistory()

        val actualPurchaseList = projectService.getActualPurchaseList(jsonPurchases)
        // Sending depends on the caller's purchaseList holding at least one entry, while the event
        // carries the list returned by getActualPurchaseList.
        if (purchaseList.isNotEmpty()) {
            eventsService.addEvent(SubscriptionHistory(actualPurchaseList, sessionId))
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
        }
    }

    override fun autoPurchaseIsInitialized() {
        autoPurchaseIsInitialized = true
    }

    override fun isNeedRestoreHistory(callBack: (Boolean) -> Unit) {
        // Unlike isRestoreTransactionHistoryRequired, this ignores autoPurchaseIsInitialized and
        // reports subscriptionService's answer directly.
        callBack(subscriptionService.isNeedRestoreHistory())
    }

}
