/*
 * Sealed base for the A/B test config results from requestABTestConfig.
 */
package com.eltenix.analytics.internal.backend.repository

sealed class RemoteConfigSealedClass
