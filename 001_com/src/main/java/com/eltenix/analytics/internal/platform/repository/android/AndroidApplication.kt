/*
 * Reports app and SDK metadata for an Android Context. Package and version data are read from the
 * PackageManager on every access, so nothing is cached. Engine, SDK version name and SDK version
 * code are fixed values or come from SdkConstraints.
 */
package com.eltenix.analytics.internal.platform.repository.android

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.NameNotFoundException
import android.os.Build
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints

class AndroidApplication(private val context: Context) {

    private val packageManager: PackageManager
        get() = context.packageManager

    val platformEngine: String
        get() = "Native"

    val sdkVersionName: String
        get() = SdkConstraints.sdkVersion

    val sdkVersionCode: Long
        get() = 1L

    val packageName: String
        get() = context.packageName

    val versionCode: Long
        get() {
            return try {
                val packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName, 0)
                // On API 28 and later, longVersionCode holds the full 64-bit code. Older releases
                // only have the int versionCode, which is widened to Long.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
            } catch (e: NameNotFoundException) {
                DEFAULT_VERSION_CODE
            }
        }

    val versionName: String
        get() {
            return try {
                // versionName may be null. A null value and the caught exceptions all yield the
                // empty default.
                packageManager.getPackageInfo(context.packageName, 0).versionName ?: DEFAULT_VERSION_NAME
            } catch (e: NameNotFoundException) {
                DEFAULT_VERSION_NAME
            } catch (e: IllegalStateException) {
                DEFAULT_VERSION_NAME
            }
        }

    val installSource: String
        get() {
            // On API 30 and later, this reports the package that initiated the install. Older
            // releases use getInstallerPackageName instead. A null result yields the empty
            // default.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(context.packageName).initiatingPackageName ?: DEFAULT_INSTALL_SOURCE
            } else {
                packageManager.getInstallerPackageName(context.packageName) ?: DEFAULT_INSTALL_SOURCE
            }
        }

    companion object {

        private const val DEFAULT_VERSION_CODE = 0L
        private const val DEFAULT_VERSION_NAME = ""
        private const val DEFAULT_INSTALL_SOURCE = ""

    }

}
