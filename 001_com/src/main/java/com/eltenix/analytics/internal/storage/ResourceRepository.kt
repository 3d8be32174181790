/*
 * Adds a delete by user id. It removes cached models whose userId is in the list and then deletes
 * the matching rows in the database.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.IDeleteByUserId

internal class ResourceRepository(tableName: String, private val dataBase: IDatabase) :
    Repository(tableName, dataBase), IResourceRepository {

    override fun deleteByUser(
        tableName: String,
        columnName: String,
        whereValues: List<Long>
    ): Int {
        // Loops over a copy so entries can be removed from the cache. Any other model type throws
        // before the database delete runs, and entries removed before it stay removed.
        ArrayList(cache).forEach {
            if (it is IDeleteByUserId) {
                if (whereValues.contains(it.userId)) cache.remove(it)
            } else throw Exception("$tableName does not implement IResourceRepository interface")
        }
        return dataBase.deleteByUser(tableName, columnName, whereValues)
    }
}
