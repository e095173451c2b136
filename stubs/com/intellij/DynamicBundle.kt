// Stand-in for the IDE platform (the host), not the platform itself: a message bundle read from a
// properties file on the classpath.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

abstract class DynamicBundle(private val pathToBundle: String) {
    private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle) }

    fun getMessage(key: String, vararg params: Any): String {
        val value = bundle.getString(key)
        return if (params.isEmpty()) value else MessageFormat.format(value, *params)
    }
}
