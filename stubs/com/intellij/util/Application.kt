// Stand-in for the IDE platform (the host), not the platform itself: the application, reached from anywhere.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()
