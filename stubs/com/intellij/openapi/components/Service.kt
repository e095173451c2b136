// Stand-in for the IDE platform (the host), not the platform itself: marks a light service, created by the
// host on first use.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

annotation class Service(vararg val value: Level) {
    enum class Level { PROJECT }
}

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
