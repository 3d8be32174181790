/*
 * Builds the storage, backend, platform and lifecycle objects behind ICoreFactory, all from one
 * Context. Each property is created on its first read and then cached, so nothing is built until a
 * caller asks for it. Every storage property goes through getRepository or getResourceRepository,
 * which pair a name with the single lazily built iDatabase, so all repositories share one
 * SQLiteProvider. No property needs another to be read first; reading any repository builds
 * iDatabase on demand.
 */
package com.eltenix.analytics.internal.core

import android.app.Application
import android.content.Context

import com.eltenix.analytics.internal.backend.Backend
import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.backend.repository.BackendRepository
import com.eltenix.analytics.internal.backend.repository.contentbuilder.ContentBuilder
import com.eltenix.analytics.internal.backend.repository.json.JsonParser
import com.eltenix.analytics.internal.datacompression.ZstdCompressor
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.lifecycle.LifecycleRepository
import com.eltenix.analytics.internal.network.Network
import com.eltenix.analytics.internal.platform.IPlatform
import com.eltenix.analytics.internal.platform.Platform
import com.eltenix.analytics.internal.storage.IDatabase
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.IResourceRepository
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.ResourceRepository
import com.eltenix.analytics.internal.storage.SQLiteProvider
import com.eltenix.analytics.internal.storage.sqlite.SQLiteBase
import com.eltenix.analytics.internal.storage.sqlite.SQLiteContracts

internal class CoreFactory(private val context: Context) : ICoreFactory {

    /**
     * PUBLICATION mode lets racing threads each run this initializer, but only the first finished
     * value is stored and returned to all, so at most one SQLiteProvider is kept even if more are
     * built.
     */
    private val iDatabase: IDatabase by lazy(LazyThreadSafetyMode.PUBLICATION) {
        SQLiteProvider(SQLiteBase(context, SQLiteContracts))
    }

    /**
     * Assembled inside-out: Network, a ContentBuilder around ZstdCompressor, and JsonParser go
     * into one BackendRepository, which Backend wraps; none of these parts is shared with the
     * storage side.
     */
    override val backend: IBackend by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Backend(BackendRepository(Network(), ContentBuilder(ZstdCompressor()), JsonParser()))
    }

    override val lifeCycle: ILifecycleRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // If the application context is not an Application, this cast throws on the first read of
        // lifeCycle, and since lazy keeps no value after a failure, the next read runs the
        // initializer again.
        LifecycleRepository(context.applicationContext as Application)
    }

    override val platform: IPlatform by lazy(LazyThreadSafetyMode.PUBLICATION) {
        Platform(context)
    }

    /**
     * The type is inferred as IRepository from getRepository, which matches the interface;
     * changing getRepository's return type would change this override too.
     */
    override val projectRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("projects")
    }

    override val userStorage: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("users")
    }

    override val identifiersRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("deviceIdentifiers")
    }

    override val elteNixUuidRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("elteNixUuid")
    }

    override val paymentMarkRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("paymentMarks")
    }

    override val autoPurchasesRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("autoPurchasesMarks")
    }

    override val subscriptionRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("subscriptions")
    }

    override val tutorialMarkRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("tutorialMarkEntry")
    }

    override val eventRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("events")
    }

    /**
     * This and currencyAccrualResourcesRepository are the only properties built through
     * getResourceRepository.
     */
    override val levelResourceRepository: IResourceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getResourceRepository("levelResource")
    }

    override val currencyAccrualResourcesRepository: IResourceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getResourceRepository("currencyAccrualResources")
    }

    override val peopleCardRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("peopleCards")
    }

    override val reportRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("reports")
    }

    override val messagingCategoryRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("messagingCategory")
    }

    override val toolsRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("sdkTools")
    }

    override val abTestRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("abTestProject")
    }

    override val abTestExperimentsRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("abTestExperiments")
    }

    override val abTestExperimentsStateRepository: IRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        getRepository("abTestExperimentsState")
    }

    /**
     * Builds a new Repository on every call; the lazy properties above are what keep one instance
     * per name for each factory.
     */
    private fun getRepository(name: String): IRepository {
        return Repository(name, iDatabase)
    }

    private fun getResourceRepository(name: String): IResourceRepository {
        return ResourceRepository(name, iDatabase)
    }
}
