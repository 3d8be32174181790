/*
 * Records, per active project, which order ids have been marked as real-currency or auto payments,
 * so that each order is marked once. Each kind of mark lives in its own repository. Every check
 * loads that repository's rows and looks for one with the same order id and the active project's
 * idKey. Every mark call runs the matching check first, then either logs a warning or inserts a
 * new mark tied to the active project.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

internal class PurchasesService(
    val stateManager: IStateManager,
    private val paymentRepository: IRepository,
    private val autoPurchasesRepository: IRepository
) : IPurchasesService {

    /**
     * True only when a mark has both this order id and the active project's idKey, so the same
     * order id under another project counts as unmarked.
     */
    override fun isCurrencyPaymentMarked(orderId: String): Boolean =
        stateManager.activeProject.let { project ->
            (paymentRepository.getAll(PaymentMark.getColumnsTypes()) as List<PaymentMark>)
                .any { it.orderId == orderId && it.projectId == project.idKey }
        }

    /**
     * A duplicate is not inserted again; it only produces a warning, so calling this twice for one
     * order leaves a single row.
     */
    override fun markCurrencyPayment(orderId: String) =
        if (isCurrencyPaymentMarked(orderId))
            Logger.warning("Real currency payment with same [$orderId] order id is already marked!", null)
        else
            stateManager.activeProject.let { project ->
                paymentRepository.insert(PaymentMark(projectId = project.idKey, orderId = orderId))
            }

    /**
     * Same lookup as the currency check but on the auto-purchase repository, so a currency mark
     * never makes this return true.
     */
    override fun isAutoPaymentMarked(orderId: String): Boolean =
        stateManager.activeProject.let { project ->
            (autoPurchasesRepository.getAll(AutoPurchasesMark.getColumnsTypes()) as List<AutoPurchasesMark>)
                .any { it.orderId == orderId && it.projectId == project.idKey }
        }

    /**
     * Mirrors markCurrencyPayment for auto purchases: an existing mark gives a warning, otherwise
     * a mark for the active project is inserted.
     */
    override fun markAutoPayment(orderId: String) =
        if (isAutoPaymentMarked(orderId))
            Logger.warning("Auto currency payment with same [$orderId] order id is already marked!", null)
        else
            stateManager.activeProject.let { project ->
                autoPurchasesRepository.insert(AutoPurchasesMark(projectId = project.idKey, orderId = orderId))
            }
}
