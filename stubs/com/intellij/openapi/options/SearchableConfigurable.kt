// Stand-in for the IDE platform (the host), not the platform itself: a settings page that the host shows.
package com.intellij.openapi.options

import javax.swing.JComponent

interface SearchableConfigurable {
    fun getId(): String
    fun getDisplayName(): String
    fun createComponent(): JComponent?
    fun isModified(): Boolean
    fun apply()
    fun reset()
    fun disposeUIResources()
}
