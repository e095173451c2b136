// Stand-in for the IDE platform (the host), not the platform itself: the operating system this runs on.
package com.intellij.util.system

import com.intellij.openapi.util.SystemInfo

enum class OS {
    /**
     * The platform's enum also has macOS and Linux values.
     */
    Windows, Other;

    companion object {
        @JvmField
        val CURRENT: OS = if (SystemInfo.isWindows) Windows else Other
    }
}
