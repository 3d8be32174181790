/*
 * Combines a long into an int hash: adds Long.hashCode to the base, then multiplies.
 */
package com.eltenix.analytics.internal.backend;

public abstract class LongHashes {
    public static int combineLongHash(long hash, int hashBase, int hashMult) {
        return (hashBase + Long.hashCode(hash)) * hashMult;
    }
}
