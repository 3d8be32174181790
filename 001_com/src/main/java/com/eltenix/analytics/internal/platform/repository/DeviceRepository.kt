/*
 * Answers device questions for the analytics layer by delegating to AndroidContextAPI,
 * AndroidConstants and ElteNixUdid, and derives a few values of its own. Resolution, DPI and
 * diagonal size come from window and display metrics. getDeviceType checks platform flags first
 * and falls back to a size guess from getScreenInches only when none match.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextAPI
import com.eltenix.analytics.internal.platform.repository.android.Resolution
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdid
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

class DeviceRepository(
    private val androidConstants: AndroidConstants,
    private val androidContextAPI: AndroidContextAPI,
    private val elteNixUdid: ElteNixUdid
) : IDeviceRepository {
    companion object {
        /**
         * Baseline dpi for density factor 1.0, so a density of 2.75 yields 440 in getScreenDPI.
         */
        private const val DEFAULT_DENSITY = 160.0f
        private const val ANDROID_OS_KEY = "Android"
    }

    // Rounds to two decimal places.
    private fun round(value: Double): Double {
        // Scale is 100: 6.5795 becomes 657.95, rounds to 658, then divides back to 6.58.
        val scale = 10.0.pow(2.0).toLong()
        return (value * scale).roundToLong() / scale.toDouble()
    }

    /**
     * Exactly 0 is unknown, up to 2 inches a watch, up to 7 a phone, up to 20 a tablet; anything
     * else, including negative or NaN, falls to TV.
     */
    private fun deviceByScreen(): DeviceType = getScreenInches().run {
        when {
            this == 0.0 -> DeviceType.UNKNOWN
            this > 0 && this <= 2 -> DeviceType.WATCH
            this > 2 && this <= 7 -> DeviceType.PHONE
            this > 7 && this <= 20 -> DeviceType.TABLET
            else -> DeviceType.TV
        }
    }

    override fun getAndroidId(): String = androidContextAPI.getAndroidId()

    override fun getLanguage(): String = androidContextAPI.getLocale()

    override fun getMacAddress(): String = androidContextAPI.getMacAddress()

    override fun getODIN(): String = androidContextAPI.getODIN()

    /**
     * Larger dimension goes first, so 1080 by 2400 and 2400 by 1080 both give "2400x1080".
     */
    override fun getScreenResolution(): String = androidContextAPI.getWindowServiceScreenResolution().let {
        Resolution(
            max(it.x, it.y),
            min(it.x, it.y)
        )
    }.let { "${it.x}x${it.y}" }

    override fun getScreenDPI(): Int =
        (androidContextAPI.getMetricsDensity() * DEFAULT_DENSITY).toInt()

    override fun getScreenInches(): Double {
        val screenResolution = androidContextAPI.getWindowServiceScreenResolution()
        // Each axis is pixels over its physical dpi, then Pythagoras: 1080 px at 400 dpi is 2.7
        // in, 2400 px is 6.0 in, and sqrt(43.29) is about 6.5795.
        val diagonalInches = sqrt(
            (screenResolution.x / androidContextAPI.getMetricsXDPI())
                .toDouble()
                .pow(2.0) +
                    (screenResolution.y / androidContextAPI.getMetricsYDPI())
                        .toDouble()
                        .pow(2.0)
        )
        return round(diagonalInches)
    }

    override fun getUserAgent(): String = androidContextAPI.getUserAgent()

    /**
     * Order decides overlaps: simulator beats every flag, a hinge-angle sensor means phone before
     * the TV check, and screen size is used only when all flags are false.
     */
    override fun getDeviceType(): Int =
        when {
            androidContextAPI.isSimulator() -> DeviceType.SIMULATOR
            androidContextAPI.isWatch() -> DeviceType.WATCH
            androidContextAPI.hasSensorHingeAngle() -> DeviceType.PHONE
            androidContextAPI.isTV() -> DeviceType.TV
            else -> deviceByScreen()
        }.type

    override fun getDeviceVersionKey(): String = androidConstants.getDeviceVersionKey()

    override fun getOsKey(): String = ANDROID_OS_KEY

    override fun getTimezoneOffset(): Int = androidConstants.getTimezoneOffset()

    override fun getManufacturer(): String = androidConstants.getManufacturer()

    override fun getModel(): String = androidConstants.getModel()

    override fun isRooted(): Boolean = androidConstants.isRooted()

    override fun getEltenixUDID(): String = elteNixUdid.getCustomUDID()
}
