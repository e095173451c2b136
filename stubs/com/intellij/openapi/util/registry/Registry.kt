// Stand-in for the IDE platform (the host), not the platform itself: the registry of settings keys, read
// here from the system properties (-Dkey=value).
package com.intellij.openapi.util.registry

object Registry {
    @JvmStatic
    fun `is`(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}
