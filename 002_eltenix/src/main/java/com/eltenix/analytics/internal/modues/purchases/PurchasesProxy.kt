/*
 * Guards the purchase calls into the SDK: each public method runs its work inside a
 * QueueManager.runIncoming block. Inside that block it first checks that initialize has stored an
 * IPurchases. The payment and history methods then validate their arguments through ValidatorRules
 * and ask Validator.isExcluded about their event code. Only after all of that do they forward the
 * validated values to the stored logic. The restore queries skip validation and answer false when
 * no logic is set.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

class PurchasesProxy : IPurchasesProxy {
    /**
     * Null until initialize runs, and read inside each queued block rather than at call time.
     */
    private var purchasesLogic: IPurchases? = null

    /**
     * Despite its name it checks nothing; callers test purchasesLogic themselves and call this
     * only to log the not-initialized error with the method name.
     */
    private fun validateInitialization(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }

    /**
     * Stored directly, without queuing, so later blocks use whichever instance is set when they
     * run.
     */
    override fun initialize(purchasesLogic: IPurchases) {
        this.purchasesLogic = purchasesLogic
    }

    override fun realCurrencyPayment(orderId: String, price: Double, productId: String, currencyCode: String) {
        QueueManager.runIncoming {
            if (purchasesLogic == null) {
                validateInitialization("realCurrencyPayment")
                return@runIncoming
            }

            // A null result from validatePayment ends the block, so nothing is forwarded for
            // arguments that fail its rules.
            val paymentData =
                ValidatorRules.validatePayment("RealCurrencyPayment", orderId, price, productId, currencyCode)
                    ?: return@runIncoming
            // Exclusion is checked only after validation passes, so an excluded event is still
            // validated first and then dropped.
            if (Validator.isExcluded("rp", null)) {
                return@runIncoming
            }

            // Forwards the fields of paymentData rather than the raw parameters.
            purchasesLogic?.realCurrencyPayment(
                paymentData.orderId, paymentData.price, paymentData.productId, paymentData.currencyCode
            )
        }
    }

    /**
     * Same guard, validate, exclude and forward sequence as realCurrencyPayment, with its own name
     * and exclusion code.
     */
    override fun subscriptionPayment(orderId: String, price: Double, productId: String, currencyCode: String) {
        QueueManager.runIncoming {
            if (purchasesLogic == null) {
                validateInitialization("subscriptionPayment")
                return@runIncoming
            }

            val paymentData =
                ValidatorRules.validatePayment("SubscriptionPayment", orderId, price, productId, currencyCode)
                    ?: return@runIncoming
            if (Validator.isExcluded("sbs", null)) {
                return@runIncoming
            }

            purchasesLogic?.subscriptionPayment(
                paymentData.orderId, paymentData.price, paymentData.productId, paymentData.currencyCode
            )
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
        QueueManager.runIncoming {
            if (purchasesLogic == null) {
                validateInitialization("autoPayment")
                return@runIncoming
            }

            // Payment type 0 is an auto purchase, anything else an auto subscription
            val paymentName =
                if (paymentType == 0) "AutoPurchasePayment" else "AutoSubscriptionPayment"

            val paymentData =
                ValidatorRules.validatePayment(paymentName, orderId, price, productId, currencyCode) ?: return@runIncoming
            if (Validator.isExcluded("ap", null)) {
                return@runIncoming
            }

            // purchaseToken and paymentType are not part of the validated data and are passed on
            // exactly as received.
            purchasesLogic?.autoPayment(
                paymentData.orderId,
                paymentData.price,
                paymentData.productId,
                purchaseToken,
                paymentData.currencyCode,
                paymentType
            )
        }
    }

    override fun isRestoreTransactionHistoryRequired(block: (restore: Boolean) -> Unit) {
        QueueManager.runIncoming {
            // A local copy lets the null check and the call use the same instance without a safe
            // call.
            val purchases = purchasesLogic
            if (purchases == null) {
                // The callback gets false before the error is logged, so a caller waiting on it
                // still receives an answer when no logic is set.
                block(false)
                validateInitialization("isRestoreTransactionHistoryRequired")
                return@runIncoming
            }

            purchases.isRestoreTransactionHistoryRequired(block)
        }
    }

    override fun subscriptionHistory(purchaseList: MutableList<String>) {
        QueueManager.runIncoming {
            val purchases = purchasesLogic
            if (purchases == null) {
                validateInitialization("subscriptionHistory")
                return@runIncoming
            }

            // A null result from validation drops the whole call.
            val validPurchases = ValidatorRules.validateSubscriptionHistory(purchaseList) ?: return@runIncoming
            if (Validator.isExcluded("sbsr", null)) {
                return@runIncoming
            }

            // Each validated entry is turned into its string form before being handed on.
            purchases.subscriptionHistory(validPurchases.map { it.toString() } as MutableList<String>)
        }
    }

    override fun autoPurchaseIsInitialized() {
        QueueManager.runIncoming {
            // Unlike the other methods, a missing logic is ignored here and no error is logged.
            purchasesLogic?.autoPurchaseIsInitialized()
        }
    }

    override fun isNeedRestoreHistory(callBack: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            val purchases = purchasesLogic
            if (purchases == null){
                // Answers false without logging anything, unlike
                // isRestoreTransactionHistoryRequired.
                callBack.invoke(false)
                return@runIncoming
            }
            purchases.isNeedRestoreHistory(callBack)
        }
    }
}
