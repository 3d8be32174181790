/*
 * Compares dot-separated version strings and returns a negative, zero or positive Int, or null
 * when a differing component has no digits. compare pads the shorter list of components with "0"
 * entries, and compareVersionArrays then walks the pairs. For the first pair that differs as text,
 * it splits each component into its digits and its other characters. It compares the digits as
 * numbers, then falls back to the letters, where a missing letter part ranks lower. Letter parts
 * are compared case-insensitively after right-padding the shorter one with '0'.
 */
package com.eltenix.analytics.internal.helpfultools

class VersionCompare {
    companion object {
        /**
         * Relies on compare having made both lists the same length, since zip stops at the shorter
         * one.
         */
        private fun compareVersionArrays(firstArray: MutableList<String>, secondArray: MutableList<String>,): Int? {
            val pairList = firstArray.zip(secondArray)

            for ((firstStringComponent, secondStringComponent) in pairList) {
                if (firstStringComponent != secondStringComponent) {
                    //Подготовка строк для сравнения (массив из числа (строкового) и символов "букв" (строки))
                    val (firstNumStr, firstLetterStr) = prepareNumAndLetters(firstStringComponent) ?: return null
                    val (secondNumStr, secondLetterStr) = prepareNumAndLetters(secondStringComponent) ?: return null
                    //Если числовой компонент различается, выводим сравнение чисел
                    if (firstNumStr != secondNumStr)
                        // Numeric order, not text order: "10" against "9" compares 10 with 9 and
                        // returns a positive value.
                        return firstNumStr.toInt().compareTo(secondNumStr.toInt())
                    //Цифры одинаковы, значит переходим на сравнение букв
                    else if (firstLetterStr != secondLetterStr) {
                        //если отличаются, значит, отсутствие символов/букв считается младшим
                        if (firstLetterStr.isEmpty()) return -1
                        else if (secondLetterStr.isEmpty()) return 1
                        else {
                            //Сравниваем буквенные части без учёта регистра
                            val firstLower = firstLetterStr.lowercase()
                            val secondLower = secondLetterStr.lowercase()
                            val (firstPadded, secondPadded) = addZerosIfNeeded (firstLower, secondLower)
                            // If the letter parts differ only by case, no pair differs, nothing is
                            // returned here, and the outer loop moves on to the next component.
                            for ((firstLetter, secondLetter) in firstPadded.zip(secondPadded)) {
                                //Букву буквой сравниваем, пока буквы не будут неравны.
                                if (firstLetter != secondLetter) {
                                    return firstLetter.compareTo(secondLetter)
                                }
                            }
                        }
                    }
                }
            }
            //Если сравнение дошло до этого момента, значит различий не найдено, версии одинаковые
            return 0
        }

        /**
         * Collects every digit and every other character separately regardless of position, so
         * "2b1" yields ("21", "b"). A component without digits returns null, which
         * compareVersionArrays passes up as the whole result.
         */
        private fun prepareNumAndLetters(rawString: String) : Pair<String, String>? {
            var stringDigit = ""
            var stringChar = ""
            for (character in rawString) {
                if (character.isDigit()) {
                    stringDigit += character
                } else stringChar += character
            }
            if (stringDigit.isEmpty()) return null
            return Pair(stringDigit, stringChar)
        }

        //Дописывает нули к одной из строк при разнице длин.
        private fun addZerosIfNeeded(
            firstString: String,
            secondString: String
        ): Pair<String, String> {
            var paddedFirst = firstString
            var paddedSecond = secondString
            val difference = paddedFirst.length - paddedSecond.length
            if (difference != 0) {
                var zeros = ""
                for (i in 0 until kotlin.math.abs(difference)) run {
                    zeros += "0"
                }
                // The shorter string gets the zeros, so "abc" and "a" become "abc" and "a00".
                // Because '0' sorts below letters, "a" ranks below "ab".
                if (difference > 0) paddedSecond += zeros
                else paddedFirst += zeros
            }
            return Pair(paddedFirst, paddedSecond)
        }

        fun compare(first: String, second: String): Int? {
            // Identical strings return 0 here, even ones like "beta" that would otherwise give
            // null.
            if (first == second) { return 0 }
            val firstVersionArray = first.split('.').toMutableList()
            val secondVersionArray = second.split('.').toMutableList()
            //Если длины не равны, тогда добавляем элементы в недостающие части.
            val arrayCountDifference = firstVersionArray.count() - secondVersionArray.count()
            if (arrayCountDifference == 0) return compareVersionArrays(firstVersionArray, secondVersionArray)
            val deltaZeroVersion = mutableListOf<String>()
            for (i in 0 until kotlin.math.abs(arrayCountDifference)) run {
                deltaZeroVersion.add("0")
            }
            if (arrayCountDifference > 0) secondVersionArray += deltaZeroVersion
            else firstVersionArray += deltaZeroVersion
            return compareVersionArrays(firstVersionArray, secondVersionArray)
        }
    }
}
