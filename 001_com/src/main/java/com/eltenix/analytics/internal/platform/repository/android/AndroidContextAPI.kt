package com.eltenix.analytics.internal.platform.repository.android

import android.annotation.SuppressLint
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Locale

/**
 * Device facts read through the Context: ids, locale, screen metrics and the device class flags.
 */
class AndroidContextAPI(private val context: Context) {

    @SuppressLint("HardwareIds")
    fun getAndroidId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * The language of the default locale, e.g. "en".
     */
    fun getLocale(): String = Locale.getDefault().language

    /**
     * The hardware address of wlan0 as "aa:bb:cc:dd:ee:ff". Android hides it from applications
     * on most versions, and then the result is empty.
     */
    fun getMacAddress(): String {
        return try {
            val address = NetworkInterface.getByName("wlan0")?.hardwareAddress ?: return ""
            address.joinToString(":") { String.format("%02x", it) }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * ODIN-1: the SHA-1 of the Android id, in lowercase hex. Empty when there is no Android id.
     */
    fun getODIN(): String {
        val androidId = getAndroidId()
        if (androidId.isEmpty()) return ""
        val digest = MessageDigest.getInstance("SHA-1").digest(androidId.toByteArray(Charsets.ISO_8859_1))
        return digest.joinToString("") { String.format("%02x", it) }
    }

    fun getUserAgent(): String = System.getProperty("http.agent") ?: ""

    /**
     * The full size of the default display in pixels, system bars included, as currently
     * oriented.
     */
    fun getWindowServiceScreenResolution(): Resolution {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.maximumWindowMetrics.bounds
            Resolution(bounds.width(), bounds.height())
        } else {
            val point = Point()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealSize(point)
            Resolution(point.x, point.y)
        }
    }

    fun getMetricsDensity(): Float = context.resources.displayMetrics.density

    fun getMetricsXDPI(): Float = context.resources.displayMetrics.xdpi

    fun getMetricsYDPI(): Float = context.resources.displayMetrics.ydpi

    /**
     * The usual marks of the Android emulator and of Genymotion in the build properties.
     */
    fun isSimulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.contains("emulator") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                Build.HARDWARE == "goldfish" ||
                Build.HARDWARE == "ranchu" ||
                Build.PRODUCT == "sdk" ||
                Build.PRODUCT.startsWith("sdk_") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))

    fun isWatch(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)

    /**
     * A hinge angle sensor marks a foldable phone (Android 11 and later).
     */
    fun hasSensorHingeAngle(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return false
        return sensorManager.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE) != null
    }

    fun isTV(): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
