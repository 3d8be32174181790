/*
 * Declares an internal sealed base type with no members of its own.
 */
package com.eltenix.analytics.internal.backend.repository

/**
 * Being sealed, it cannot be subclassed outside its module.
 */
internal sealed class AbTestOffer {

}
