// Stand-in for the IDE platform (the host), not the platform itself: path helpers.
package com.intellij.openapi.util.io

object OSAgnosticPathUtil {
    /** Replaces a leading ~/ with the user's home directory. */
    @JvmStatic
    fun expandUserHome(path: String): String =
        if (path.startsWith("~/")) System.getProperty("user.home") + path.substring(1) else path
}
