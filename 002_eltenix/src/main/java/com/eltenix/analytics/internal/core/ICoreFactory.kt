/*
 * Declares what the core layer must supply as read-only properties: a platform, a backend, a
 * lifecycle source and named storage repositories. Because they are vals, an implementation may
 * build them lazily and cache them.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.platform.IPlatform
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.IResourceRepository

internal interface ICoreFactory {
    val platform: IPlatform

    val projectRepository: IRepository
    val userStorage: IRepository
    val identifiersRepository: IRepository
    val elteNixUuidRepository: IRepository
    val paymentMarkRepository: IRepository
    val autoPurchasesRepository: IRepository
    val subscriptionRepository: IRepository
    val tutorialMarkRepository: IRepository
    /**
     * These two are the only resource repositories; every other storage property is a plain
     * IRepository.
     */
    val levelResourceRepository: IResourceRepository
    val currencyAccrualResourcesRepository: IResourceRepository
    val peopleCardRepository: IRepository
    val eventRepository: IRepository
    val reportRepository: IRepository
    val messagingCategoryRepository: IRepository
    val toolsRepository: IRepository

    val abTestRepository: IRepository
    val abTestExperimentsRepository: IRepository
    val abTestExperimentsStateRepository: IRepository

    val backend: IBackend
    val lifeCycle: ILifecycleRepository
}
