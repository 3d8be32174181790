/*
 * Contract for reporting: events go out singly or as a buffered batch, and stored reports can be
 * removed per user or all together.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable

internal interface IReportService {

    /**
     * Nullable, so callers must handle the case where no action is set.
     */
    var onReportSendAction: (() -> Unit)?

    fun sendFlashEvent(event: IEncodable)

    fun sendBufferedEvents()

    fun removeInactiveUsers(users: List<User>)

    fun removeAllReports()
}
