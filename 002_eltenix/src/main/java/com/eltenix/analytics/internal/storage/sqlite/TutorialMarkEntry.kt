package com.eltenix.analytics.internal.storage.sqlite

/**
 * Holds the table name and the id, user and step column names for tutorial mark rows.
 */
internal object TutorialMarkEntry {

    // table name
    const val tableName: String = "tutorialMarkEntry"

    // column names
    const val id: String = "_id"
    const val userId: String = "userId"
    const val step: String = "step"
}
