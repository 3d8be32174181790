/*
 * Holds user locale, current level and OS version, and serializes them into a JSON object string.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONObject

data class BackendUserCard(
    /**
     * локаль пользователя
     */
    val locale: String,
    /**
     * Текущий уровень пользователя.
     */
    var levelId: Int,
    /**
     * Версия операционной системы
     */
    val osVersion: String
) {
    /**
     * Rebuilt per call, so a reassigned levelId is reflected.
     */
    fun getJson(): String = JSONObject().apply {
        accumulate("locale", locale)
        accumulate("levelId", levelId)
        accumulate("osVersion", osVersion)
    }.toString()
}
