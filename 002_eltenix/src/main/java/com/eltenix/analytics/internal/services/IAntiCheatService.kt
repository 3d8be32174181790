package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.modues.anticheat.Receipt

/**
 * Sends a receipt to the backend for verification and returns its answer.
 */
internal interface IAntiCheatService {
    fun verify(receipt: Receipt): DTDVerifyResponse
}
