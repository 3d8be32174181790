/*
 * Turns stored events into per-user reports, saves those reports, deletes the source events, and
 * then sends every saved report in order on the network queue. Flash events skip storage and are
 * sent once. The isSending and resendWhenFinish flags make sure only one batch is in flight at a
 * time. They are reset on the incoming queue. A report stays in the repository until its send
 * succeeds, so a failed batch is picked up by the next send.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.repository.AnalyticsReport
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.reports.Package
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.RemoverPattern
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import java.util.Collections

internal class ReportService(
        val stateManager: IStateManager,
        private val eventController: IEventController,
        private val reportsRepository: IRepository,
        private val eventRepository: IRepository,
        val backend: IBackend
) : IReportService {

    private var nowSendingReports = Collections.synchronizedList(mutableListOf<Long>())
    /**
     * True from when a batch is queued until the incoming queue resets it. While it is true,
     * sendSavedReports only records that a resend is wanted.
     */
    private var isSending = false
    /**
     * After a batch goes through with no error, this triggers one more pass for reports saved
     * during the send. An error discards it.
     */
    private var resendWhenFinish = false

    /**
     * Called after each successful send, once that report's removal has been queued.
     */
    override var onReportSendAction: (() -> Unit)? = null

    /**
     * Builds a report with one package from a single event and sends it on the flash queue without
     * storing it. An error only drops the report.
     */
    override fun sendFlashEvent(event: IEncodable) {
        val project = stateManager.activeProject
        val activeUser = stateManager.getActiveUser()
        val identifiers = stateManager.getIdentifiers(activeUser)
        val pack = createPackage(listOf(event.json))
        val report = Report(packages = listOf(pack))
        QueueManager.runFlashQueue {
            Logger.info("Trying to send the Report [${report.uuid}]")
            backend.sendAnalytic(project.applicationKey, identifiers, report).run {
                when (this) {
                    is AnalyticsReport.Success -> Logger.info("The report [${report.uuid}] has been sent successfully")
                    is AnalyticsReport.Error -> Unit
                }
            }
        }
    }

    override fun sendBufferedEvents() {
        // When sending is disabled, stored events and reports are left untouched.
        if (!eventController.isReportSendingEnable) {
            return
        }
        // Sorting by idKey makes reports get inserted, and later sent, in ascending user order.
        val users = stateManager.allUsers.sortedBy { it.idKey }
        users.forEach { user ->
            val eventObjects = (eventRepository.getAll(EventObject.columnsTypes) as List<EventObject>).filter {
                it.userId == user.idKey
            }
            // Only the enriched events are packaged and deleted below. Any other events of this
            // user remain stored.
            val richEventObjects = eventController.richEventObjects(eventObjects)
            if (richEventObjects.isEmpty()) {
                return@forEach
            }
            val packages = collectPackages(richEventObjects)
            val report = Report(userId = user.idKey, packages = packages)
            report.packagesJson = report.json
            reportsRepository.insert(report)
            val ids = richEventObjects.map { EventParam("_id", SqlValue.Long(it.idKey)) }
            eventRepository.delete(richEventObjects, ids, RemoverPattern.JEST_ONE)
        }
        // Runs after the loop even when no new report was made, so reports left unsent earlier are
        // retried.
        sendSavedReports()
    }

    override fun removeAllReports() {
        reportsRepository.deleteAll()
    }

    override fun removeInactiveUsers(users: List<User>) {
        val notActiveUserIds = users.map { it.idKey }
        val entries = (reportsRepository.getAll(Report.columnsTypes) as List<Report>).filter {
            notActiveUserIds.contains(it.userId)
        }
        val removeParams = entries.map {
            EventParam("_id", SqlValue.Long(it.idKey))
        }
        // Skips the delete call when no stored report belongs to the given users.
        if (removeParams.isNotEmpty()) {
            reportsRepository.delete(entries, removeParams, RemoverPattern.JEST_ONE)
        }
    }

    private fun sendSavedReports() {
        // A call that arrives during a send is deferred rather than starting a second batch.
        if (isSending) {
            resendWhenFinish = true
            return
        }
        val users = stateManager.allUsers.sortedBy { it.idKey }
        val activeUser = stateManager.getActiveUser()
        val appKey = stateManager.activeProject.applicationKey
        val readyReports = mutableListOf<Report>()
        users.forEach { user ->
            val identifiers = stateManager.getIdentifiers(user).clearNotActiveUserBackendIds(user.idKey, activeUser.idKey)
            val entries = (reportsRepository.getAll(Report.columnsTypes) as List<Report>).filter {
                it.userId == user.idKey
            }
            if (entries.isNotEmpty()) {
                entries.forEach { report ->
                    report.appKey = appKey
                    report.identifiers = identifiers
                }
                readyReports.addAll(entries)
                Logger.info("Send buffered events for user [${user.userId ?: ""}]")
            }
        }
        if (readyReports.isNotEmpty()) {
            // Set before queuing, so a call that comes before the network task starts is still
            // deferred.
            isSending = true
            QueueManager.runNetwork { sendReports(readyReports) }
        }
    }

    private fun sendReports(reports: List<Report>) {
        val size = reports.size
        var index = 0
        while (index < size) {
            val report = reports[index]
            Logger.info("Trying to send the Report [${report.uuid}]")
            val identifiers = report.identifiers
            val appKey = report.appKey
            // Reports missing appKey or identifiers are skipped and stay stored.
            if (identifiers != null && appKey != null) {
                val backendResponse = backend.sendAnalytic(appKey, identifiers, report)
                // At the first error the loop stops, and the failed report and the ones after it
                // remain stored. Because resendWhenFinish is cleared, the next attempt waits for a
                // new trigger.
                if (!responseHandler(backendResponse, report)) {
                    QueueManager.runIncoming {
                        resendWhenFinish = false
                        isSending = false
                    }
                    return
                }
            }
            index++
        }
        // After a full pass, a pending resend re-runs sendSavedReports on the incoming queue,
        // which reads the repository again.
        QueueManager.runIncoming {
            isSending = false
            if (resendWhenFinish) {
                resendWhenFinish = false
                sendSavedReports()
            }
        }
    }

    /**
     * @return true, if the network queue is not stopped (continue)
     */
    private fun responseHandler(response: AnalyticsReport, report: Report): Boolean {
        return when (response) {
            is AnalyticsReport.Success -> {
                Logger.info("The report [${report.uuid}] has been sent successfully")
                // The row is deleted on the incoming queue, not on the network thread.
                removeReports(report)
                onReportSendAction?.invoke()
                true
            }
            is AnalyticsReport.Error -> {
                Logger.debug("The network queue is stopped")
                nowSendingReports.clear()
                false
            }
        }
    }

    private fun collectPackages(events: List<EventObject>): List<Package> {
        val packages = mutableListOf<Package>()
        val project = stateManager.activeProject
        var eventsJson = mutableListOf<String>()
        events.forEachIndexed { index, eventObject ->
            eventsJson.add(eventObject.eventJson)
            // A package is closed when it reaches countForRequest events or at the last event. For
            // example, a limit of 2 with 5 events gives packages of 2, 2 and 1.
            if (eventsJson.size >= project.configuration.countForRequest || index + 1 == events.size) {
                packages.add(createPackage(eventsJson))
                // A fresh list is started instead of clearing the old one, so the list handed to
                // the package is never changed afterward.
                eventsJson = mutableListOf()
            }
        }
        return packages
    }

    /**
     * Wraps the event JSON strings with app and device metadata read from stateManager at the time
     * of the call.
     */
    private fun createPackage(eventsJson: List<String>): Package {
        val appData: ApplicationData = stateManager.appData
        val language: String = stateManager.deviceConstants.language
        val appVersion = appData.appVersion
        val codeVersion = appData.codeVersion.toString()
        val sdkVersion = appData.sdkVersionName
        val sdkCode: Long = appData.sdkVersionCode
        val bundleId = appData.bundleId
        val platformEngine = appData.platformEngine
        val installSource = appData.installSource
        return Package(
                language, appVersion, codeVersion, sdkVersion, sdkCode,
                bundleId, platformEngine, installSource, eventsJson
        )
    }

    private fun Identifiers.clearNotActiveUserBackendIds(userId: Long, activeUserId: Long): Identifiers {
        // Only the active user keeps its backend ids in the outgoing identifiers.
        if (userId != activeUserId) {
            this.eltenixId = null
            this.crossPlatformEltenixId = null
            this.eltenixIdTimestamp = null
        }
        return this
    }

    private fun removeReports(report: Report) {
        // Deletes the single report by its _id.
        QueueManager.runIncoming {
            val param = EventParam("_id", SqlValue.Long(report.idKey))
            reportsRepository.delete(listOf(report), listOf(param), RemoverPattern.JEST_ONE)
        }
    }

}
