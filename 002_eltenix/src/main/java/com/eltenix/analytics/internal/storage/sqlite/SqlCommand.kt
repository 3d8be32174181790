/*
 * Translates between typed EventParam values and Android SQLite. parseWhereParameter and
 * createSelection build WHERE clause text with ? placeholders, and getRecord reads one cursor row
 * back into EventParams. The StringBuilder and argument list passed to parseWhereParameter are
 * owned by the caller and shared across calls. Each call appends one condition joined by " and "
 * and adds its arguments in placeholder order, ready to hand to the query. The private get helpers
 * each read one column by name from the cursor's current row.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.Cursor
import com.eltenix.analytics.internal.storage.EventParam

internal class SqlCommand {
    companion object {

        /**
         * Appends one numeric condition: the column name, then the pattern's text, then the number
         * as its toString form (Long 42 becomes "42"). It is only called with Int, Long or Double
         * values.
         */
        private fun addNumber(
            param: EventParam,
            selectionBuilder: StringBuilder,
            selectionArgsList: MutableList<String?>,
            removerPattern: RemoverPattern
        ) {
            // The " and " separator goes in only after an earlier condition, so the first call
            // writes "x…" and a second call writes "x… and y…".
            if (selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
            selectionBuilder.append(param.name + removerPattern.value)
            when (val value = param.value) {
                is SqlValue.Int -> {
                    selectionArgsList.add(value.anInt.toString())
                }
                is SqlValue.Long -> {
                    selectionArgsList.add(value.aLong.toString())
                }
                is SqlValue.Double -> {
                    selectionArgsList.add(value.aDouble.toString())
                }
                else -> {
                }
            }
        }

        private fun getInt(cursor: Cursor, name: String): EventParam {
            // Cursor.getColumnIndex returns -1 for a column that is not in the result, so name
            // must be part of the query's projection. The read comes from whichever row the cursor
            // is on.
            val index = cursor.getColumnIndex(name)
            return EventParam(
                name,
                SqlValue.Int(cursor.getInt(index))
            )
        }

        /**
         * The OrNull readers check isNull first, so a SQL NULL becomes a null payload rather than
         * whatever the typed getter returns for NULL.
         */
        private fun getIntOrNull(cursor: Cursor, name: String): EventParam {
            val index = cursor.getColumnIndex(name)
            return EventParam(
                name,
                SqlValue.IntOrNull(
                    if (cursor.isNull(index))
                        null
                    else cursor.getInt(index)
                )
            )
        }

        private fun getLong(cursor: Cursor, name: String): EventParam {
            val index = cursor.getColumnIndex(name)
            return EventParam(
                name,
                SqlValue.Long(cursor.getLong(index))
            )
        }

        private fun getLongOrNull(cursor: Cursor, name: String): EventParam {
            val index = cursor.getColumnIndex(name)
            return EventParam(
                name,
                SqlValue.LongOrNull(
                    if (cursor.isNull(index))
                        null
                    else cursor.getLong(index)
                )
            )
        }

        /**
         * The value is stored as an integer, and only 1 maps to true; 0, 2 or -1 all give false.
         */
        private fun getBoolean(cursor: Cursor, name: String): EventParam {
            return EventParam(
                name,
                SqlValue.Boolean(cursor.getInt(cursor.getColumnIndex(name)) == 1)
            )
        }

        private fun getDouble(cursor: Cursor, name: String): EventParam {
            val index = cursor.getColumnIndex(name)
            return EventParam(
                name,
                SqlValue.Double(cursor.getDouble(index))
            )
        }

        private fun getDoubleOrNull(cursor: Cursor, name: String): EventParam {
            val index = cursor.getColumnIndex(name)
            return EventParam(
                name,
                SqlValue.DoubleOrNull(
                    if (cursor.isNull(index))
                        null
                    else cursor.getDouble(index)
                )
            )
        }

        private fun getString(cursor: Cursor, name: String): EventParam {
            val index = cursor.getColumnIndex(name)
            return EventParam(
                name,
                SqlValue.String(
                    cursor.getString(index)
                )
            )
        }

        private fun getStringOrNull(cursor: Cursor, name: String): EventParam {
            val index = cursor.getColumnIndex(name)
            return EventParam(
                name,
                SqlValue.StringOrNull(
                    if (cursor.isNull(index))
                        null
                    else cursor.getString(index)
                )
            )
        }

        /**
         * Appends one condition for param to selectionBuilder and its argument to
         * selectionArgsList, so the n-th ? stays paired with the n-th argument. IntOrNull,
         * LongOrNull and DoubleOrNull values fall to the empty branch and add nothing.
         */
        internal fun parseWhereParameter(
            param: EventParam,
            selectionBuilder: StringBuilder,
            selectionArgsList: MutableList<String?>,
            removerPattern: RemoverPattern
        ) {
            when (val value = param.value) {
                is SqlValue.Int -> {
                    addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                }
                is SqlValue.Long -> {
                    addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                }
                is SqlValue.Double -> {
                    addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                }
                is SqlValue.Boolean -> {
                    // A Boolean is compared as "1" or "0", the same encoding getBoolean reads
                    // back.
                    if (selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
                    selectionBuilder.append(param.name + removerPattern.value)
                    selectionArgsList.add(
                        if (value.aBoolean) 1.toString()
                        else 0.toString()
                    )
                }
                is SqlValue.StringOrNull -> {
                    if (selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
                    // Only the first string condition uses LIKE. The check scans the whole
                    // builder, so once "LIKE" appears, later strings use the pattern's text
                    // instead; strings a then b give "a LIKE ? and b" followed by the pattern's
                    // text.
                    if (!selectionBuilder.contains("LIKE")) {
                        selectionBuilder.append(param.name + " LIKE ?")
                    } else {
                        selectionBuilder.append(param.name + removerPattern.value)
                    }
                    // The argument list is typed String?, so a null payload from StringOrNull is
                    // added as it is.
                    selectionArgsList.add(value.string)
                }
                is SqlValue.String -> {
                    if (selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
                    if (!selectionBuilder.contains("LIKE")){
                        selectionBuilder.append(param.name + " LIKE ?")
                    } else {
                        selectionBuilder.append(param.name + removerPattern.value)
                    }
                    selectionArgsList.add(value.string)
                }
                else -> {
                }
            }
        }

        /**
         * Builds an equality filter with one "name = ?" per param; params a and b give "a = ? and
         * b = ?". No values are collected, so the caller must supply the arguments in list order.
         * An empty list returns null, not an empty string.
         */
        internal fun List<EventParam>.createSelection(): String? {
            if (isEmpty()) return null
            val selectionBuilder = StringBuilder()
            forEach { param ->
                if (selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
                selectionBuilder.append("${param.name} = ?")
            }
            return selectionBuilder.toString()
        }

        /**
         * Reads the cursor's current row into one EventParam per requested column, keeping the
         * order of columns and picking the reader by column type. The caller must move the cursor
         * onto a row first.
         */
        internal fun getRecord(cursor: Cursor, columns: List<SelectParameter>): List<EventParam> {
            val result = mutableListOf<EventParam>()
            for (column in columns) {
                when (column.columnType) {
                    is ColumnTypeInt -> {
                        result += getInt(cursor, column.columnName)
                    }
                    is ColumnTypeLong -> {
                        result += getLong(cursor, column.columnName)
                    }
                    is ColumnTypeString -> {
                        result += getString(cursor, column.columnName)
                    }
                    is ColumnTypeBoolean -> {
                        result += getBoolean(cursor, column.columnName)
                    }
                    is ColumnTypeDouble -> {
                        result += getDouble(cursor, column.columnName)
                    }

                    is ColumnTypeIntOrNull -> {
                        result += getIntOrNull(cursor, column.columnName)
                    }
                    is ColumnTypeLongOrNull -> {
                        result += getLongOrNull(cursor, column.columnName)
                    }
                    is ColumnTypeStringOrNull -> {
                        result += getStringOrNull(cursor, column.columnName)
                    }
                    is ColumnTypeDoubleOrNull -> {
                        result += getDoubleOrNull(cursor, column.columnName)
                    }
                }
            }
            return result
        }
    }
}
