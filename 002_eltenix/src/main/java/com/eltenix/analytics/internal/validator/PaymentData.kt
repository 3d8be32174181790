/*
 * Carries one payment's order, product, price and currency code together.
 */
package com.eltenix.analytics.internal.validator

data class PaymentData(
    val orderId: String,
    val price: Double,
    val productId: String,
    val currencyCode: String
)
