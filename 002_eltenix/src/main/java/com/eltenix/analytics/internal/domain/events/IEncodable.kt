/*
 * Contract for events that expose a type code and a JSON serialization.
 */
package com.eltenix.analytics.internal.domain.events

internal interface IEncodable {
    val code: String
    val json: String
}
