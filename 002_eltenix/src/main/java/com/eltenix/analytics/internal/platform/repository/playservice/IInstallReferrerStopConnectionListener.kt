/*
 * Declares three no-argument callbacks named for ways a referrer connection stops.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

internal interface IInstallReferrerStopConnectionListener {

    fun referrerServiceNoDefinition()

    fun referrerConnectionClosed()

    fun referrerObjectNotExist()
}
