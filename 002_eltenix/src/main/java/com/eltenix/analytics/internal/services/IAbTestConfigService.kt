/*
 * Declares the A/B test config service, which fetches remote config and backend offers and reports
 * results, missing connection or user changes through its callback properties.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiments

internal interface IAbTestConfigService {

    /**
     * Each callback is optional; receiveABConfig and receiveAbBackendOffers report their results
     * through these properties.
     */
    var configUpdate: ((abTestConfig: RemoteConfig) -> Unit)?

    var configUpdateNoConnection: (() -> Unit)?

    var offerUpdate: ((experiments: List<InvolvedExperiment>, offers: SuitableExperiments) -> Unit)?

    var offerNoConnection: (() -> Unit)?

    var offerUserChanged: ((error: Exception) -> Unit)?

    var onBackendUserDataUpdate: ((userData: UserData) -> Unit)?

    fun receiveABConfig()

    fun receiveAbBackendOffers()
}
