/*
 * Builds a random string by joining the enabled character sets into one pool and drawing each
 * character uniformly from it with Random.Default.
 */
package com.lanrovik.kaitomm.care.util

import kotlin.random.Random

class RandomStringUtil {

    fun random(
        length: Int, number: Boolean = true, upperCase: Boolean = true,
        lowerCase: Boolean = true, specialCharacter: Boolean = true
    ): String {
        val random = Random.Default
        // A negative length throws NegativeArraySizeException here, before any character is drawn.
        val password = StringBuilder(length)
        var preset = ""

        // With all defaults the pool holds 10 + 26 + 26 + 12 = 74 characters. With every flag
        // false the pool is empty, and nextInt(0) throws IllegalArgumentException once length is
        // positive.
        if (number) {
            preset += NUMBERS
        }
        if (upperCase) {
            preset += UPPER_ALPHABETS
        }
        if (lowerCase) {
            preset += LOWER_ALPHABETS
        }
        if (specialCharacter) {
            preset += SPECIAL_CHARACTERS
        }

        // The loop starts at 0, so it runs exactly length times, and a length of zero returns an
        // empty string.
        var i = password.length
        while (i < length) {
            password.append(preset[random.nextInt(preset.length)])
            i++
        }
        return password.toString()
    }
    companion object {
        private const val LOWER_ALPHABETS = "abcdefghijklmnopqrstuvwxyz"
        private const val UPPER_ALPHABETS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        private const val NUMBERS = "0123456789"
        private const val SPECIAL_CHARACTERS = "!@#$%^&*-=_+"
    }
}
