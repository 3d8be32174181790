package com.eltenix.analytics.internal.modues.purchases

/**
 * Public purchase calls enter here; they reach the logic given to initialize.
 */
internal interface IPurchasesProxy : IPurchases {
    fun initialize(purchasesLogic: IPurchases)
}
