/*
 * Routes purchase and subscription reporting calls to an IPurchases implementation supplied
 * through initialize. Each call is queued with QueueManager.runIncoming, and the null check on the
 * logic happens when that block runs, not when the method is called. Payment calls then pass
 * ValidatorRules checks and a Validator.isExcluded check before anything is forwarded. The two
 * callback queries answer false while no logic is set.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class PurchasesProxy : IPurchasesProxy {
    /**
     * Stays null until initialize is called. A call whose queued block runs while it is still null
     * is dropped.
     */
    private var purchasesLogic: IPurchases? = null

    private fun validateInitialization(method: String) {
        // Only logs an error naming the calling method. It checks nothing itself, and callers
        // return right after it.
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }

    override fun initialize(purchasesLogic: IPurchases) {
        this.purchasesLogic = purchasesLogic
    }

    override fun realCurrencyPayment(orderId: String, price: Double, productId: String, currencyCode: String) {
        QueueManager.runIncoming {
            val purchasesLogic = this.purchasesLogic
            if (purchasesLogic == null) {
                validateInitialization("realCurrencyPayment")
                return@runIncoming
            }

            // A null result from validatePayment ends the call quietly. Otherwise the validated
            // fields, not the raw arguments, are forwarded.
            val paymentData = ValidatorRules.validatePayment("RealCurrencyPayment", orderId, price, productId, currencyCode) ?: return@runIncoming

            // Even a payment that passed validation is not forwarded when its event key is
            // excluded.
            if (Validator.isExcluded("rp", null)) return@runIncoming

            this.purchasesLogic?.realCurrencyPayment(paymentData.orderId, paymentData.price, paymentData.productId, paymentData.currencyCode)
        }
    }

    override fun subscriptionPayment(orderId: String, price: Double, productId: String, currencyCode: String) {
        QueueManager.runIncoming {
            val purchasesLogic = this.purchasesLogic
            if (purchasesLogic == null) {
                validateInitialization("subscriptionPayment")
                return@runIncoming
            }

            val paymentData = ValidatorRules.validatePayment("SubscriptionPayment", orderId, price, productId, currencyCode) ?: return@runIncoming

            if (Validator.isExcluded("sbs", null)) return@runIncoming

            this.purchasesLogic?.subscriptionPayment(paymentData.orderId, paymentData.price, paymentData.productId, paymentData.currencyCode)
        }
    }

    override fun autoPayment(orderId: String, price: Double, productId: String, purchaseToken: String, currencyCode: String, paymentType: Int) {
        QueueManager.runIncoming {
            val purchasesLogic = this.purchasesLogic
            if (purchasesLogic == null) {
                validateInitialization("autoPayment")
                return@runIncoming
            }

            // A paymentType of 0 gives "AutoPurchasePayment", and any other value, such as 1,
            // gives "AutoSubscriptionPayment". The raw paymentType is still forwarded, and
            // purchaseToken passes through without validation.
            val type = if (paymentType == 0) "AutoPurchasePayment" else "AutoSubscriptionPayment"
            val paymentData = ValidatorRules.validatePayment(type, orderId, price, productId, currencyCode) ?: return@runIncoming

            if (Validator.isExcluded("ap", null)) return@runIncoming

            this.purchasesLogic?.autoPayment(paymentData.orderId, paymentData.price, paymentData.productId, purchaseToken, paymentData.currencyCode, paymentType)
        }
    }

    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            val purchasesLogic = this.purchasesLogic
            if (purchasesLogic == null) {
                // The block gets false before the error is logged, so a caller waiting on it is
                // still answered.
                block(false)
                validateInitialization("isRestoreTransactionHistoryRequired")
                return@runIncoming
            }

            purchasesLogic.isRestoreTransactionHistoryRequired(block)
        }
    }

    override fun subscriptionHistory(purchaseList: List<String>) {
        QueueManager.runIncoming {
            val purchasesLogic = this.purchasesLogic
            if (purchasesLogic == null) {
                validateInitialization("subscriptionHistory")
                return@runIncoming
            }

            // A null result stops the call. Otherwise the validated entries are turned back into
            // strings with toString before they are forwarded.
            val validatedPurchaseList = ValidatorRules.validateSubscriptionHistory(purchaseList) ?: return@runIncoming
            if (Validator.isExcluded("sbsr", null)) return@runIncoming

            val purchaseHistory = validatedPurchaseList.map { it.toString() }
            purchasesLogic.subscriptionHistory(purchaseHistory)
        }
    }

    override fun autoPurchaseIsInitialized() {
        QueueManager.runIncoming {
            // With no logic set, the call is skipped without logging anything.
            this.purchasesLogic?.autoPurchaseIsInitialized()
        }
    }

    override fun isNeedRestoreHistory(callBack: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            val purchasesLogic = this.purchasesLogic
            if (purchasesLogic == null) {
                // Answers false like isRestoreTransactionHistoryRequired does, but logs no error.
                callBack(false)
                return@runIncoming
            }

            purchasesLogic.isNeedRestoreHistory(callBack)
        }
    }
}
