/*
 * Turns purchase reports into analytics events for the current session. Each payment method needs
 * a session id and returns silently without one. It skips an orderId that purchasesService has
 * already marked, and otherwise adds the event, marks the order, generates a people event and
 * flushes the buffered events. Real-currency and subscription payments share one mark check, while
 * auto payments use a separate one. The subscription-history restore is gated by
 * subscriptionService and sent once. The autoPurchaseIsInitialized flag makes
 * isRestoreTransactionHistoryRequired answer false.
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

/**
 * Every service is taken from the factory once, at construction.
 */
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
     * Set only by autoPurchaseIsInitialized() and never reset in this class.
     */
    private var autoPurchaseIsInitialized: Boolean = false

    override fun realCurrencyPayment(
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String
    ) {
        // Without a session the payment is dropped without a log and the orderId stays unmarked,
        // so a later call with the same order can still record it.
        val sessionId = activityService.getSessionId() ?: return

        if (purchasesService.isCurrencyPaymentMarked(orderId).not()) {
            eventsService.addEvent(
                RealCurrencyPayment(
                    sessionId = sessionId,
                    userLevel = userService.getUserLevel(),
                    price = price,
                    orderId = orderId,
                    productId = productId,
                    currencyCode = currencyCode,
                    inProgressData = userService.getInProgressData()
                )
            )
            // Marking comes after addEvent, so a repeat call with this orderId goes to the else
            // branch.
            purchasesService.markCurrencyPayment(orderId)
            // The same three steps (people event, then flushing buffered events) follow every
            // recorded payment and the history event.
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
        val sessionId = activityService.getSessionId() ?: return

        // Uses the same mark check as realCurrencyPayment, so an orderId already recorded as a
        // real-currency payment is logged here as a renewal, and the reverse also holds.
        if (purchasesService.isCurrencyPaymentMarked(orderId).not()) {
            eventsService.addEvent(
                SubscriptionPayment(
                    sessionId = sessionId,
                    userLevel = userService.getUserLevel(),
                    price = price,
                    orderId = orderId,
                    productId = productId,
                    currencyCode = currencyCode,
                    inProgressData = userService.getInProgressData()
                )
            )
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
        val sessionId = activityService.getSessionId() ?: return
        // Auto payments keep their own marks, so an orderId recorded by realCurrencyPayment can
        // still produce an AutoPurchase.
        if (purchasesService.isAutoPaymentMarked(orderId).not()) {
            eventsService.addEvent(
                AutoPurchase(
                    sessionId = sessionId,
                    userLevel = userService.getUserLevel(),
                    price = price,
                    orderId = orderId,
                    productId = productId,
                    purchaseToken = purchaseToken,
                    currencyCode = currencyCode,
                    paymentType = paymentType,
                    inProgressData = userService.getInProgressData()
                )
            )
            purchasesService.markAutoPayment(orderId)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
        } else {
            Logger.debug("An automatically tracked purchase with orderId [$orderId] is renewal")
        }
    }

    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        // Once the flag is set, the block receives false without consulting subscriptionService;
        // in both cases the callback runs synchronously.
        if (autoPurchaseIsInitialized) return block(false)
        block(subscriptionService.isNeedRestoreHistory())
    }

    override fun subscriptionHistory(purchaseList: List<String>) {
        // Returns early when no restore is pending, so repeat calls after a successful restore do
        // nothing.
        if (subscriptionService.isNeedRestoreHistory().not()) return
        val sessionId = activityService.getSessionId()
        if (sessionId == null) {
            Logger.error("Start subscription service is failed, sessionId is lost")
            return
        }
        // JSONObject throws for a string that is not a JSON object, and this happens before
        // marking, so such a failure leaves the restore still pending.
        val purchaseJsonList = purchaseList.map { JSONObject(it) }

        // The restore is marked as sent before the event is built. An empty purchaseList therefore
        // uses up the restore without adding any event.
        subscriptionService.markAsSendRestoredHistory()
        val actualPurchase = projectService.getActualPurchaseList(purchaseJsonList)
        // The emptiness test is on the raw input list, and the event carries whatever
        // getActualPurchaseList returned for it.
        if (purchaseList.isNotEmpty()) {
            eventsService.addEvent(
                SubscriptionHistory(
                    purchaseList = actualPurchase,
                    sessionId = sessionId
                )
            )
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
        }
    }

    override fun autoPurchaseIsInitialized() {
        autoPurchaseIsInitialized = true
    }

    /**
     * Unlike isRestoreTransactionHistoryRequired, this ignores autoPurchaseIsInitialized and
     * always asks subscriptionService.
     */
    override fun isNeedRestoreHistory(callBack: (Boolean) -> Unit) {
        callBack(subscriptionService.isNeedRestoreHistory())
    }
}
