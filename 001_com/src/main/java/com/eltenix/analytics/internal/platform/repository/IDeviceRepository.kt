package com.eltenix.analytics.internal.platform.repository

/**
 * The device's identity, screen and system facts, as Platform assembles them into
 * DeviceConstants and DeviceResolution.
 */
interface IDeviceRepository {
    fun getAndroidId(): String
    fun getLanguage(): String
    fun getMacAddress(): String
    fun getODIN(): String
    fun getScreenResolution(): String
    fun getScreenDPI(): Int
    fun getScreenInches(): Double
    fun getUserAgent(): String
    fun getDeviceType(): Int
    fun getDeviceVersionKey(): String
    fun getOsKey(): String
    fun getTimezoneOffset(): Int
    fun getManufacturer(): String
    fun getModel(): String
    fun isRooted(): Boolean
    fun getEltenixUDID(): String
}
