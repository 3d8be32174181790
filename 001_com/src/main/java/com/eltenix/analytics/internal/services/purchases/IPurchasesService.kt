package com.eltenix.analytics.internal.services.purchases

/**
 * Remembers the order ids already sent, so a payment is reported once per project.
 */
internal interface IPurchasesService {
    fun isCurrencyPaymentMarked(orderId: String): Boolean
    fun markCurrencyPayment(orderId: String)
    fun isAutoPaymentMarked(orderId: String): Boolean
    fun markAutoPayment(orderId: String)
}
