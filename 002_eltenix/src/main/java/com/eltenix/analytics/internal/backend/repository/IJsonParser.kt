package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.BackendConfig

/**
 * Turns response body strings into config, user data, remote config and offer results for the
 * repository's success branches.
 */
internal interface IJsonParser {

    fun parseConfig(json: String): BackendConfig

    fun parseBackendUserData(json: String): BackendUserData

    fun parseRemoteConfig(json: String): RemoteConfigSealedClass

    fun parseAbTestOffer(json: String): AbTestOffer
}
