package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.sqlite.RemoverPattern
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter

/**
 * Storage of one table's models, with a cache in front of the database.
 */
interface IRepository {
    fun insert(dbModel: DbModel)

    fun getAll(columnsTypes: List<SelectParameter>): List<DbModel>

    fun update(eventParams: List<EventParam>, dbModel: DbModel): Int?

    fun delete(dbModels: List<DbModel>, whereValues: List<EventParam>, removerPattern: RemoverPattern): Int

    fun deleteAll()
}
