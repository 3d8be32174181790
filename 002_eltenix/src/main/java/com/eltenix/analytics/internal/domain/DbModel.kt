package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter

/**
 * A row of one table. toList gives the column values to write (never "_id"); the row id the
 * database returns on insert comes back through updateKey. Each subclass companion also offers
 * init(SelectRecords) and the column list used to read the table back.
 */
abstract class DbModel {
    abstract var idKey: Long

    abstract fun toList(): List<EventParam>

    abstract fun updateData(eventParams: List<EventParam>)

    abstract fun getModelColumnsTypes(): List<SelectParameter>

    fun updateKey(key: Long) {
        idKey = key
    }
}
