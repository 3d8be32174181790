package com.eltenix.analytics.internal.migrator

import com.eltenix.analytics.internal.domain.Project

/**
 * Carries what the earlier version of the library left on the device into the new database.
 */
internal interface IMigration {
    /**
     * Does nothing once activeProject is marked as migrated.
     */
    fun migrateData(activeProject: Project)
}
