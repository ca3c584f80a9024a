/*
 * A seek position in ms; the default nanoTime nonce keeps repeated seeks to one position unequal.
 */
package com.callanor.android

internal data class Seek(val ms: Long, val nonce: Long = System.nanoTime())
