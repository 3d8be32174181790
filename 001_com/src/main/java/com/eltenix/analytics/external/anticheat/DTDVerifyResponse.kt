/*
 * Holds a receipt status and an optional verification text, and renders both as one readable line.
 */
package com.eltenix.analytics.external.anticheat

class DTDVerifyResponse {
    val receiptStatus: DTDReceiptStatus
    val verificationResult: String?

    constructor(receiptStatus: DTDReceiptStatus, verificationResult: String?) {
        this.receiptStatus = receiptStatus
        this.verificationResult = verificationResult
    }

    override fun toString(): String {
        val buffer = StringBuffer()
        // The output starts as "receiptStatus: [NAME]". Only a non-null result adds "
        // verificationResult: [text]" plus a trailing newline.
        buffer.append("receiptStatus: [" + receiptStatus.name + "]")
        if (verificationResult != null) {
            buffer.append(" verificationResult: [$verificationResult]\n")
        }
        return buffer.toString()
    }
}
