/*
 * Combines a string into an int hash: adds its hashCode to the base, then multiplies; null throws.
 */
package com.eltenix.analytics.internal.backend;

public abstract class StringHashes {
    public static int combineStringHash(String hash, int hashBase, int hashMult) {
        return (hashBase + hash.hashCode()) * hashMult;
    }
}
