package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse

/**
 * Verifies a checked receipt and answers through the completion handler.
 */
interface IAntiCheatLogic {
    fun verifyPaymentWithCompletion(receipt: Receipt, completionHandler: (DTDVerifyResponse) -> Unit)
}
