/*
 * Rebuilds a Package from a JSON object so that one bad or missing field never stops the whole
 * decode. Each field is read in its own try block, and a failure is logged and replaced by a
 * default, so a field error never leaves decode. Report.init calls decode for each entry of a
 * stored packages array, and encode in PackageKt writes the same keys back.
 */
package com.eltenix.analytics.internal.domain.events.reports

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONObject

@Suppress("MemberVisibilityCanBePrivate", "PropertyName")
class Package(
    var language: String,
    var appVersion: String?,
    var appBuildVersion: String?,
    var sdkVersion: String,
    var sdkCodeVersion: Long,
    var bundle: String?,
    var engine: String?,
    var installationSource: String = "",
    var events: List<String>?
) {
    companion object {
        /**
         * On failure, language, sdkVersion, engine and installationSource become empty strings;
         * appVersion, appBuildVersion, bundle and events become null; and sdkCodeVersion becomes
         * 0. A JSON null in a nullable string field fails the cast, so it is also logged and gives
         * null.
         */
        fun decode(json: JSONObject): Package {
            val language = try {
                json.get("language") as String
            } catch (e: Exception) {
                Logger.error("", e)
                ""
            }
            val appVersion = try {
                json.get("appVersion") as String?
            } catch (e: Exception) {
                Logger.error("", e)
                null
            }
            val appBuildVersion = try {
                json.get("appBuildVersion") as String?
            } catch (e: Exception) {
                Logger.error("", e)
                null
            }
            val sdkVersion = try {
                json.get("sdkVersion") as String
            } catch (e: Exception) {
                Logger.error("", e)
                ""
            }
            val sdkCodeVersion = try {
                // getLong also accepts a numeric string, so "42" gives 42L.
                json.getLong("sdkCodeVersion")
            } catch (e: Exception) {
                Logger.error("", e)
                0L
            }
            val engine = try {
                json.get("engine") as String
            } catch (e: Exception) {
                Logger.error("", e)
                ""
            }
            // isNull is true both for a missing key and for a JSON null, so either one gives an
            // empty string without logging an error.
            val installationSource = try {
                (if (!json.isNull("installationSource")) json.get("installationSource") as String else "")
            } catch (e: Exception) {
                Logger.error("", e)
                ""
            }
            val bundle = try {
                json.get("bundle") as String?
            } catch (e: Exception) {
                Logger.error("", e)
                null
            }
            val events = try {
                json.getJSONArray("events").let { arr ->
                    val list = mutableListOf<String>()
                    for (i in 0 until arr.length()) {
                        // Elements are kept as text, so an object element becomes its JSON string,
                        // and encode later parses it back into an object.
                        list.add(arr.get(i).toString())
                    }
                    list
                }
            } catch (e: Exception) {
                Logger.error("", e)
                null
            }
            return Package(
                language = language,
                appVersion = appVersion,
                appBuildVersion = appBuildVersion,
                sdkVersion = sdkVersion,
                sdkCodeVersion = sdkCodeVersion,
                engine = engine,
                installationSource = installationSource,
                bundle = bundle,
                events = events
            )
        }
    }
}
