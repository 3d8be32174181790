package com.eltenix.analytics.internal.storage.sqlite

/**
 * The comparison appended to a column name in a where clause; each value holds its one placeholder.
 */
enum class RemoverPattern(val value: String) {
    JEST_ONE(" = ?"),
    EXCEPT_ONE(" != ?")
}
