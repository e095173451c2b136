// Stand-in for the IDE platform (the host), not the platform itself: the log, printed to standard error.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
    fun info(message: String) = print("INFO", message, null)

    fun warn(message: String) = print("WARN", message, null)

    fun error(message: String, t: Throwable) = print("ERROR", message, t)

    /** Debug lines are off, as in the host's default log setup. */
    fun debug(message: String) {}

    private fun print(level: String, message: String, t: Throwable?) {
        System.err.println("$level - $category - $message" + (t?.let { ": $it" } ?: ""))
    }

    companion object {
        @JvmStatic
        fun getInstance(type: Class<*>): Logger = Logger("#" + type.name)
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
