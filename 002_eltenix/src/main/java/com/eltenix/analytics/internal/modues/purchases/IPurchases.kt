/*
 * Declares the purchase tracking operations. These are three payment kinds identified by order id,
 * plus calls that report whether subscription history must be restored and that accept that
 * history.
 */
package com.eltenix.analytics.internal.modues.purchases

internal interface IPurchases {
    fun realCurrencyPayment(orderId: String, price: Double, productId: String, currencyCode: String)
    fun subscriptionPayment(orderId: String, price: Double, productId: String, currencyCode: String)
    fun autoPayment(
        orderId: String,
        price: Double,
        productId: String,
        purchaseToken: String,
        currencyCode: String,
        paymentType: Int
    )

    fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit)
    fun subscriptionHistory(purchaseList: List<String>)
    fun autoPurchaseIsInitialized()
    fun isNeedRestoreHistory(callBack:(Boolean)->Unit)
}
