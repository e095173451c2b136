// Stand-in for the IDE platform (the host), not the platform itself: the operating system this runs on.
package com.intellij.util.system

import com.intellij.openapi.util.SystemInfo

enum class OS {
    Windows, macOS, Linux, Other;

    companion object {
        @JvmField
        val CURRENT: OS = when {
            SystemInfo.isWindows -> Windows
            SystemInfo.isMac -> macOS
            SystemInfo.isLinux -> Linux
            else -> Other
        }
    }
}
