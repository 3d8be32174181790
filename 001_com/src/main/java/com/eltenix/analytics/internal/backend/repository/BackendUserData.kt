/*
 * Sealed base for the identification results from requestBackendUserData.
 */
package com.eltenix.analytics.internal.backend.repository

sealed class BackendUserData
