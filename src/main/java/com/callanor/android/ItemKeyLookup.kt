/*
 * Turns a per-item key function into a lookup by list position.
 */
package com.callanor.android

private class ItemKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
