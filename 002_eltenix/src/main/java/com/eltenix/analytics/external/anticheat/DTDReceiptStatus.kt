package com.eltenix.analytics.external.anticheat

/**
 * Outcome of a payment verification: the backend's status 0 is valid, 1 not valid, any other
 * code a server error; a failure on the device side is an internal error.
 */
enum class DTDReceiptStatus {
    ReceiptValid,
    ReceiptNotValid,
    ReceiptServerError,
    ReceiptInternalError
}
