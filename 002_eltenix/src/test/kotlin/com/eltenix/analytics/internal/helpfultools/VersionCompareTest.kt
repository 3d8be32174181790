package com.eltenix.analytics.internal.helpfultools

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VersionCompareTest {
    @Test
    fun comparesNumbersThenLetters() {
        assertEquals(0, VersionCompare.compare("1.2.3", "1.2.3"))
        // Components compare one by one as numbers, not as one number or as text.
        assertEquals(-1, VersionCompare.compare("1.2.10", "1.20.1"))
        // The version with fewer parts is padded with zeros, whichever side it is on.
        assertEquals(-1, VersionCompare.compare("1.2", "1.2.1"))
        assertEquals(1, VersionCompare.compare("1.2.1", "1.2"))
        assertEquals(0, VersionCompare.compare("1.2", "1.2.0"))
        // Letter parts of unequal length: the shorter one is padded, whichever side it is on.
        assertEquals(-1, VersionCompare.compare("2.0ab", "2.0abc"))
        assertEquals(1, VersionCompare.compare("2.0abc", "2.0ab"))
        assertNull(VersionCompare.compare("beta", "1.0"))
    }
}
