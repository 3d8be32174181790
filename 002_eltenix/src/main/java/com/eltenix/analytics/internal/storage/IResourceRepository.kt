package com.eltenix.analytics.internal.storage

/**
 * Repository of a table whose models implement IDeleteByUserId.
 */
interface IResourceRepository : IRepository {
    fun deleteByUser(tableName: String, columnName: String, whereValues: List<Long>): Int
}
