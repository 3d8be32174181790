/*
 * Holds lists of deleted and updated remote config keys; add appends another diff's keys after its
 * own, keeping duplicates and order.
 */
package com.eltenix.analytics.internal.backend.repository

data class RemoteConfigDiff(
    var deletedKeys: List<String> = mutableListOf(),
    var updatedKeys: List<String> = mutableListOf()
) {
    fun add(next: RemoteConfigDiff) {
        deletedKeys = deletedKeys.toMutableList().apply { addAll(next.deletedKeys) }
        updatedKeys = updatedKeys.toMutableList().apply { addAll(next.updatedKeys) }
    }
}
