/*
 * The target short side in pixels, where 0 (ORIGINAL) keeps the source size.
 */
package com.callanor.core

enum class ExportResolution(val shortSide: Int) {
    ORIGINAL(0),
    P1080(1080),
    P720(720),
}
