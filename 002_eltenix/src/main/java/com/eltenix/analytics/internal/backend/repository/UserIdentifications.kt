/*
 * Holds three optional numeric identifiers and renders only the non-null ones for logging, each as
 * a tab-indented "name: value" line.
 */
package com.eltenix.analytics.internal.backend.repository

data class UserIdentifications(
    val eltenixId: Long? = null,
    val crossPlatformEltenixId: Long? = null,
    val eltenixIdTimestamp: Long? = null
) : BackendUserData() {
    override fun toString(): String {
        val sb = StringBuffer()


        if (eltenixId != null) {
            sb.append("\teltenixId: ${eltenixId}\n")
        }
        if (crossPlatformEltenixId != null) {
            sb.append("\tcrossPlatformEltenixId: ${crossPlatformEltenixId}\n")
        }
        if (eltenixIdTimestamp != null) {
            sb.append("\teltenixIdTimestamp: ${eltenixIdTimestamp}\n")
        }

        // When all three fields are null nothing was appended, so a fixed placeholder string is
        // returned instead of an empty one.
        return if (sb.isEmpty()) {
            "Empty failed"
        } else {
            sb.toString()
        }
    }
}
