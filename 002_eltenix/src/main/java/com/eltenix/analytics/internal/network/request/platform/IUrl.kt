/*
 * Supplies the URL that PlatformRequest reads at the start of each send.
 */
package com.eltenix.analytics.internal.network.request.platform

import java.net.URL

interface IUrl {
    val url: URL
}
