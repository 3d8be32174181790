package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse

/**
 * Entry of DTDAntiCheat into the SDK; it checks the arguments and hands them to the logic.
 */
interface IAntiCheatProxy {
    fun initialize(antiCheatLogic: IAntiCheatLogic)

    fun verifyPaymentWithCompletion(
        receipt: String,
        signature: String,
        publicKey: String,
        completionHandler: (DTDVerifyResponse) -> Unit
    )
}
