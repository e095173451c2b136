package com.intellij.code.provenance.core

import com.intellij.openapi.util.registry.Registry

/**
 * The key is read on every call, so a changed value takes effect at once.
 */
object ProvenanceRegistry {
    /**
     * On unless the registry key provenance.enabled is set to false.
     */
    fun isProvenanceEnabled(): Boolean = Registry.`is`("provenance.enabled", true)
}
