/*
 * Rounds a Double to a number of decimal places, sending ties to the even neighbour.
 */
package com.callanor.core

import kotlin.math.pow
import kotlin.math.round

fun Double.roundHalfEven(digits: Int): Double {
    val factor = 10.0.pow(digits)
    return round(this * factor) / factor
}
