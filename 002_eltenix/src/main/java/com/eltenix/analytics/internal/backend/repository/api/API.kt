/*
 * Holds the backend base address and version path, plus two mutable test URLs.
 */
package com.eltenix.analytics.internal.backend.repository.api

internal object API {
    const val API_URL = "https://statgw.eltenix.com"
    const val API_VERSION = "/v2"
    var TEST_PROXY_URL: String = ""
    var TEST_CUSTOM_URL: String = ""

}
