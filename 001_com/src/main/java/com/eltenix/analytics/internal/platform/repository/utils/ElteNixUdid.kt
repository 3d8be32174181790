package com.eltenix.analytics.internal.platform.repository.utils

import java.util.UUID

/**
 * Makes the SDK's own device id: a new random UUID on each call. DeviceManager stores the first
 * one it gets (ElteNixUuid) and keeps using that.
 */
class ElteNixUdid {
    fun getCustomUDID(): String = UUID.randomUUID().toString()
}
