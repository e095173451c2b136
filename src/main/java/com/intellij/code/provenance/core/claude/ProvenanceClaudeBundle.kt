/*
 * Looks up the plug-in's localized messages by key in the ProvenanceClaudeBundle properties,
 * filling in any parameters.
 */
package com.intellij.code.provenance.core.claude

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.ProvenanceClaudeBundle"

object ProvenanceClaudeBundle : DynamicBundle(BUNDLE) {
    @JvmStatic
    fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
        getMessage(key, *params)
}
