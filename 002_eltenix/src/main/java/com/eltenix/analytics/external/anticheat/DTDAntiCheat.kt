package com.eltenix.analytics.external.anticheat

import com.eltenix.analytics.internal.core.Core

object DTDAntiCheat {
    /**
     * Verify the payment status using a receipt payload and a signature
     *
     * @param receipt A JSON string containing the receipt information, obtained from a successful transaction
     * @param signature The signature string associated with the receipt, obtained from a successful transaction
     * @param publicKey The public key used for signature verification
     * @param completionHandler Receives the result of the verification
     */
    fun verifyPayment(
        receipt: String,
        signature: String,
        publicKey: String,
        completionHandler: (DTDVerifyResponse) -> Unit
    ) {
        // The verification result is delivered only through completionHandler; this function
        // itself returns nothing.
        Core.getInstance().antiCheatProxy.verifyPaymentWithCompletion(receipt, signature, publicKey, completionHandler)
    }
}
