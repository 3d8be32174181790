/*
 * Orders two dotted version strings, giving a negative, zero or positive Int, or null when a
 * compared segment holds no digits. compare pads the shorter segment list with "0" entries.
 * compareVersionArrays then walks segment pairs, and prepareNumAndLetters splits each differing
 * pair into its digits and its other characters. The digits decide first, as integers, and the
 * letter parts decide after that, padded by addZerosIfNeeded.
 */
package com.eltenix.analytics.internal.helpfultools

import java.util.Locale

//<<private
internal class VersionCompare {
    internal companion object {
        /**
         * Both lists must be the same length, since zip stops at the shorter one; the first
         * differing segment decides, so in 1.10.0 against 1.9.5 the 10 against 9 gives a positive
         * result.
         */
        private fun compareVersionArrays(firstArray: List<String>, secondArray: List<String>): Int? {
            for ((first, second) in firstArray.zip(secondArray)) {
                if (first != second) {
                    val firstPair = prepareNumAndLetters(first) ?: return null
                    val secondPair = prepareNumAndLetters(second) ?: return null
                    if (firstPair.first != secondPair.first) {
                        return firstPair.first.toInt().compareTo(secondPair.first.toInt())
                    }
                    if (firstPair.second != secondPair.second) {
                        // A segment without letters ranks below one with letters: 2 against 2b
                        // gives -1.
                        if (firstPair.second.isEmpty()) {
                            return -1
                        }
                        if (secondPair.second.isEmpty()) {
                            return 1
                        }
                        val firstLetters = firstPair.second.lowercase(Locale.ROOT)
                        val secondLetters = secondPair.second.lowercase(Locale.ROOT)
                        // Letters compare case-insensitively, and padding with '0', which sorts
                        // below letters, puts a prefix first: a against ab becomes a0 against ab
                        // and gives a negative result.
                        val pair = firstLetters.addZerosIfNeeded(secondLetters)
                        for ((firstChar, secondChar) in pair.first.zip(pair.second)) {
                            if (firstChar != secondChar) {
                                return firstChar.compareTo(secondChar)
                            }
                        }
                    }
                }
            }
            return 0
        }

        /**
         * Right-pads the shorter of the two strings with '0' characters until both lengths match;
         * strings of equal length come back unchanged.
         */
        private fun String.addZerosIfNeeded(secondString: String): Pair<String, String> {
            val diff = this.length - secondString.length
            if (diff != 0) {
                val zerosString = StringBuilder()
                for (i in 0 until kotlin.math.abs(diff)) {
                    zerosString.append("0")
                }
                if (diff > 0) {
                    return Pair(this, secondString.plus(zerosString.toString()))
                }
                return Pair(this.plus(zerosString.toString()), secondString)
            }
            return Pair(this, secondString)
        }

        /**
         * Digits are gathered from anywhere in the segment, so 1a2 yields 12 and a.
         */
        private fun prepareNumAndLetters(rawString: String): Pair<String, String>? {
            var onlyDigits = ""
            var onlyLetters = ""
            for (c in rawString) {
                if (c.isDigit()) {
                    onlyDigits += c
                } else {
                    onlyLetters += c
                }
            }
            if (onlyDigits.isEmpty()) return null
            return Pair(onlyDigits, onlyLetters)
        }

        fun compare(first: String, second: String): Int? {
            if (first == second) return 0
            val firstList = first.split('.').toMutableList()
            val secondList = second.split('.').toMutableList()
            val diff = firstList.size - secondList.size
            if (diff == 0) {
                return compareVersionArrays(firstList, secondList)
            }
            val diffList = mutableListOf<String>()
            // Example: 1.2 against 1.2.1 compares 1.2.0 with 1.2.1 and gives -1.
            for (i in 0 until kotlin.math.abs(diff)) {
                diffList.add("0")
            }
            if (diff > 0) {
                secondList.addAll(diffList)
            } else {
                firstList.addAll(diffList)
            }
            return compareVersionArrays(firstList, secondList)
        }
    }
}
//>>private
