/*
 * Navigation route names; project(\"42\") gives \"project:42\".
 */
package com.callanor.android

object Routes {
    const val HOME = "home"
    const val SETTINGS = "settings"
    const val KEYS = "keys"
    const val ACCOUNT = "account"
    fun project(id: String) = "project:$id"
}
