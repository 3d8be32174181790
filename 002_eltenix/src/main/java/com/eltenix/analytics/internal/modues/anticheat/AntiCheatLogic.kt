package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.core.IServicesFactory

/**
 * Runs on the anti-cheat queue (AntiCheatProxy), so the backend call may block.
 */
internal class AntiCheatLogic(private val servicesFactory: IServicesFactory) : IAntiCheatLogic {
    override fun verifyPaymentWithCompletion(receipt: Receipt, completionHandler: (DTDVerifyResponse) -> Unit) {
        completionHandler(servicesFactory.antiCheatService.verify(receipt))
    }
}
