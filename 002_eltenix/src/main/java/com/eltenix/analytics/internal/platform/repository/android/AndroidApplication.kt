/*
 * Reads the host app's package name, version and install source from the Android Context, plus
 * fixed SDK values. Every property is a getter, so each read queries the Context or PackageManager
 * again and nothing is cached. A missing package in version lookups, or a null installer name,
 * falls back to the companion defaults.
 */
package com.eltenix.analytics.internal.platform.repository.android

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints

internal class AndroidApplication(private val context: Context) {

    private val packageManger
        get() = context.packageManager

    val sdkVersionName get() = SdkConstraints.sdkVersion

    val platformEngine get() = "Native"

    val sdkVersionCode get() = 1L

    val packageName: String get() = context.packageName

    val versionCode
        get() = try {
            val packageInfo = packageManger.getPackageInfo(context.packageName, 0)
            // From API 28 the full 64-bit version code is read; older releases widen the int
            // versionCode, so callers always get a Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that cannot be found reports 0.
            DEFAULT_VERSION_CODE
        }

    val versionName: String
        get() = try {
            val packageInfo = packageManger.getPackageInfo(context.packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            DEFAULT_VERSION_NAME
        } catch (e: IllegalStateException) {
            DEFAULT_VERSION_NAME
        }

    val installSource: String
        get() {
            // From API 30 the initiating installer is used; earlier releases use the deprecated
            // installer name, and null becomes "".
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManger.getInstallSourceInfo(context.packageName).initiatingPackageName?: DEFAULT_INSTALL_SOURCE
            } else {
                @Suppress("DEPRECATION")
                packageManger.getInstallerPackageName(context.packageName)?: DEFAULT_INSTALL_SOURCE
            }
        }

    companion object {
        private const val DEFAULT_VERSION_CODE: Long = 0
        private const val DEFAULT_VERSION_NAME: String = ""
        private const val DEFAULT_INSTALL_SOURCE: String = ""
    }
}
