/*
 * Wraps one database table with an in-memory list of its models. getAll loads the list only while
 * it is empty and then keeps serving it. Insert, update and delete write to the database and then
 * adjust the list to match.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.sqlite.RemoverPattern
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords

internal open class Repository(
    private val tableName: String,
    private val dataBase: IDatabase
) : IRepository {

    /**
     * Shared with subclasses; getAll hands out this same list, so callers see later changes to it.
     */
    internal var cache = ArrayList<DbModel>()

    /**
     * Drops every cached entry whose idKey matches one of the given models.
     */
    private fun cacheUpdateByModel(dbModels: List<DbModel>) {
        dbModels.forEach { model ->
            ArrayList(cache).firstOrNull { element -> element.idKey == model.idKey }
                ?.let { element -> cache.remove(element) }
        }
    }

    // Keeps in the cache only the models whose key matches the given one
    private fun cacheUpdateExceptModel(dbModels: List<DbModel>) = dbModels.forEach {
        // With several models, each pass filters what the previous pass kept, so only entries
        // matching every given key survive; keys 1 and 2 leave nothing.
        cache.let { list ->
            list.filterIndexed { _, dbModel -> dbModel.idKey == it.idKey }.toCollection(ArrayList())
        }.apply {
            cache.clear()
            cache.addAll(this)
        }
    }

    override fun insert(dbModel: DbModel) {
        dbModel.let {
            // Loads stored rows first; otherwise the cache would hold only the new model and
            // getAll would never read the table.
            if (cache.size == 0) getAll(dbModel.getModelColumnsTypes())
            // The value returned by the database insert becomes the model's key before it is
            // cached.
            it.updateKey(dataBase.insert(tableName, it.toList()))
            cache.add(dbModel)
        }
    }

    override fun getAll(selectParameter: List<SelectParameter>): List<DbModel> {
        // An empty table leaves the cache empty, so every call queries again.
        if (cache.size == 0) dataBase.select(tableName, selectParameter, emptyList()).forEach {
            cache.add((it as SelectRecords).modelCast(tableName))
        }
        return cache
    }

    override fun update(whereValues: List<EventParam>, dbModel: DbModel): Int? =
        dataBase.update(tableName, whereValues, dbModel.toList()).let { updated ->
            val changeIndex = cache.indexOf(dbModel)
            // Returns -1 when the model isn't in the cache, even though the database update has
            // already run; otherwise returns the database's result.
            if (changeIndex == -1) -1 else dbModel.let {
                it.updateData(it.toList())
                cache[changeIndex] = it
                updated
            }
        }

    override fun delete(
        dbModels: List<DbModel>,
        whereValues: List<EventParam>,
        removerPattern: RemoverPattern
    ): Int {
        // EXCEPT_ONE keeps only the cached entries matching the given models; every other pattern
        // removes them.
        if (removerPattern == RemoverPattern.EXCEPT_ONE) {
            cacheUpdateExceptModel(dbModels)
        } else {
            cacheUpdateByModel(dbModels)
        }
        return dataBase.delete(tableName, whereValues, removerPattern)
    }

    override fun deleteAll() {
        cache.clear()
        dataBase.delete(tableName, emptyList(), RemoverPattern.JEST_ONE)
    }
}
