package com.eltenix.analytics.external.anticheat

import com.eltenix.analytics.errorLogged
import com.eltenix.analytics.startSdk
import com.eltenix.stubs.backend.BackendStandIn
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * DTDAntiCheat.verifyPayment through the started SDK and the backend stand-in's verify/payment.
 */
@RunWith(RobolectricTestRunner::class)
class DTDAntiCheatTest {
    private val standIn = BackendStandIn(null, System.out)
    /**
     * A fresh key pair for each test instance, so no key material is stored in the test.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val receipt = "{\"orderId\":\"GPA.1234-5678\",\"productId\":\"gems_100\",\"purchaseTime\":1765000000000}"

    /**
     * Signs the UTF-8 bytes of the text and returns the signature in Base64, the same encoding
     * used for the public key.
     */
    private fun sign(text: String): String = Signature.getInstance("SHA1withRSA").run {
        initSign(keys.private)
        update(text.toByteArray())
        Base64.getEncoder().encodeToString(sign())
    }

    private fun verify(receipt: String, signature: String): DTDVerifyResponse {
        val answer = ArrayBlockingQueue<DTDVerifyResponse>(1)
        DTDAntiCheat.verifyPayment(receipt, signature, publicKey) { answer.put(it) }
        // poll returns null after 30 s without an answer, and the !! turns that into a failure.
        return answer.poll(30, TimeUnit.SECONDS)!!
    }

    @After
    fun stop() {
        standIn.stop()
    }

    @Test
    fun receiptsAreVerified() {
        startSdk(standIn)
        assertEquals(DTDReceiptStatus.ReceiptValid, verify(receipt, sign(receipt)).receiptStatus)
        // Replaces the character at index 12 (the first character of the orderId value), so the
        // signature of the original no longer matches.
        val changed = receipt.replaceRange(12, 13, "X")
        assertEquals(DTDReceiptStatus.ReceiptNotValid, verify(changed, sign(receipt)).receiptStatus)

        // The call count is taken first so that only requests made for the empty receipt are
        // checked.
        val callsBefore = standIn.calls.size
        assertEquals(DTDReceiptStatus.ReceiptNotValid, verify("", sign(receipt)).receiptStatus)
        assertTrue(errorLogged("receipt name argument value is empty"))
        assertFalse(standIn.calls.drop(callsBefore).contains("/v2/verify/payment"))

        // Stopped mid-test so the next verify cannot reach the backend; @After stops it again.
        standIn.stop()
        assertEquals(DTDReceiptStatus.ReceiptInternalError, verify(receipt, sign(receipt)).receiptStatus)
    }
}
