/*
 * Guards payment-receipt verification by running each call through QueueManager.runAntiCheatQueue.
 * Until initialize supplies the logic object, a call only logs and answers ReceiptInternalError.
 * If any argument fails Validator.notNullOrEmpty, the call answers ReceiptNotValid. Otherwise the
 * three strings are wrapped in a Receipt and passed, with the caller's handler, to the logic
 * object.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator

class AntiCheatProxy : IAntiCheatProxy {

    /**
     * Method label given to every Validator call; the three strings below are the matching
     * argument labels.
     */
    private val method = "AntiCheat"
    private val receiptArg = "The receipt name argument value"
    private val signatureArg = "The signature name argument value"
    private val publicKeyArg = "The publicKey name argument value"

    /**
     * Stays null until initialize runs; while it is null, every verify call reports
     * ReceiptInternalError.
     */
    private var antiCheatLogic: IAntiCheatLogic? = null

    override fun initialize(antiCheatLogic: IAntiCheatLogic) {
        this.antiCheatLogic = antiCheatLogic
    }

    override fun verifyPaymentWithCompletion(
        receipt: String,
        signature: String,
        publicKey: String,
        completionHandler: (DTDVerifyResponse) -> Unit
    ) {
        QueueManager.runAntiCheatQueue {
            // The field is read when the queued block runs, not when verifyPaymentWithCompletion
            // is called.
            antiCheatLogic?.let {
                // `and` does not short-circuit, so every argument is validated
                val argumentsValid = Validator.notNullOrEmpty(method, receiptArg, receipt) and
                        Validator.notNullOrEmpty(method, signatureArg, signature) and
                        Validator.notNullOrEmpty(method, publicKeyArg, publicKey)
                // On the invalid path the logic object is never called, and the handler gets
                // ReceiptNotValid with a null second value.
                if (argumentsValid) antiCheatLogic
                    ?.verifyPaymentWithCompletion(Receipt(receipt, signature, publicKey), completionHandler)
                else completionHandler(DTDVerifyResponse(DTDReceiptStatus.ReceiptNotValid, null))
            } ?: run {
                Logger.error("In the verifyPayment method an error has occurred: The SDK is not initialized yet!")
                completionHandler(
                    DTDVerifyResponse(
                        DTDReceiptStatus.ReceiptInternalError,
                        null
                    )
                )
            }
        }
    }
}
