/*
 * Sends one purchase receipt to the backend for verification and hands back the backend's answer
 * directly on the calling thread, with no queue switch or callback.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.modues.anticheat.Receipt

/**
 * The receipt goes out under the active project's key with the active user's identifiers.
 */
internal class AntiCheatService(
    private val stateManager: IStateManager,
    private val backend: IBackend
) : IAntiCheatService {
    /**
     * The key and identifiers are read at the moment of the call, so the user who is active then
     * is the one whose identifiers go out.
     */
    override fun verify(receipt: Receipt): DTDVerifyResponse =
        backend.sendVerifyReceipt(
            stateManager.activeProject.applicationKey,
            receipt,
            stateManager.getIdentifiers(stateManager.getActiveUser())
        )
}
