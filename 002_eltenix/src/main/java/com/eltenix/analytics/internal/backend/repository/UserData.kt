/*
 * Nullable per-user profile and payment fields, all null by default. The overridden toString
 * prints only the fields that are set.
 */
package com.eltenix.analytics.internal.backend.repository

data class UserData(
    var created: Long? = null,
    var isNewUser: Boolean? = null,
    var firstVersion: String? = null,
    var payingCapacity: Long? = null,
    var paymentsCount: Long? = null,
    var paymentsSum: Double? = null,
    var sbsPaymentsCount: Long? = null,
    var sbsPaymentsSum: Double? = null,
    var sbsStatus: Long? = null,
    var channel: Long? = null,
    var campaign: Long? = null,
) : BackendUserData() {

    /**
     * Replaces the data-class toString, while equals and hashCode stay generated. It writes one
     * tab-indented "label: value" line per non-null field, in declaration order, and the sbs
     * fields use subscription-prefixed labels. Example: created=5 and channel=2 give "\tcreated:
     * 5\n\tchannel: 2\n".
     */
    override fun toString(): String {
        val stringBuffer = StringBuffer()
        if (created != null)
            stringBuffer.append("\tcreated: " + created + "\n")
        if (isNewUser != null)
            stringBuffer.append("\tisNewUser: " + isNewUser + "\n")
        if (firstVersion != null)
            stringBuffer.append("\tfirstVersion: " + firstVersion + "\n")
        if (payingCapacity != null)
            stringBuffer.append("\tpayingCapacity: " + payingCapacity + "\n")
        if (paymentsCount != null)
            stringBuffer.append("\tpaymentsCount: " + paymentsCount + "\n")
        if (paymentsSum != null)
            stringBuffer.append("\tpaymentsSum: " + paymentsSum + "\n")
        if (sbsPaymentsCount != null)
            stringBuffer.append("\tsubscriptionPaymentsCount: " + sbsPaymentsCount + "\n")
        if (sbsPaymentsSum != null)
            stringBuffer.append("\tsubscriptionPaymentsSum: " + sbsPaymentsSum + "\n")
        if (sbsStatus != null)
            stringBuffer.append("\tsubscriptionStatus: " + sbsStatus + "\n")
        if (channel != null)
            stringBuffer.append("\tchannel: " + channel + "\n")
        if (campaign != null)
            stringBuffer.append("\tcampaign: " + campaign + "\n")
        // When every field is null nothing is appended, so the fixed text "Empty failed" is
        // returned instead of an empty string.
        return if (stringBuffer.isEmpty()) "Empty failed" else stringBuffer.toString()
    }
}
