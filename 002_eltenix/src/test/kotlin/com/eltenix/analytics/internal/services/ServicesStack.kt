package com.eltenix.analytics.internal.services

import com.eltenix.analytics.installedApplication
import com.eltenix.analytics.internal.core.CoreFactory
import com.eltenix.analytics.internal.managers.CoreManager
import com.eltenix.analytics.internal.managers.DeviceManager
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.migrator.Migration
import org.robolectric.RuntimeEnvironment

/**
 * The state the services run on, built the way Core.initialize builds it (fresh database per test),
 * for the app key the backend stand-in knows.
 */
internal class ServicesStack(appKey: String = "5a3e5f1c-0c2b-4d7a-9e1f-2b6c8d9e0f11") {
    val coreFactory = CoreFactory(installedApplication())
    val stateManager = StateManager(
        DeviceManager(
            coreFactory.platform,
            coreFactory.identifiersRepository,
            coreFactory.elteNixUuidRepository,
            coreFactory.toolsRepository,
            false
        ),
        CoreManager(appKey, null, coreFactory.projectRepository, coreFactory.userStorage),
        null,
        Migration(appKey, coreFactory, RuntimeEnvironment.getApplication())
    )
}
