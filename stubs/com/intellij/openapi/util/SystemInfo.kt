// Stand-in for the IDE platform (the host), not the platform itself: facts about the operating system.
package com.intellij.openapi.util

object SystemInfo {
    private val osName = System.getProperty("os.name").lowercase()

    @JvmField val isWindows: Boolean = osName.startsWith("windows")
    @JvmField val isMac: Boolean = osName.startsWith("mac")
    @JvmField val isLinux: Boolean = osName.startsWith("linux")
}

fun interface ThrowableComputable<T, E : Throwable> {
    fun compute(): T
}
