/*
 * When a project opens and provenance is enabled in ProvenanceRegistry, asks that project's
 * ServerPortDumpService to dump the server port to a file.
 */
package com.intellij.code.provenance.core.claude.listeners

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.claude.listeners.server.ServerPortDumpService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

class ProvenanceClaudeStartupListener : ProjectActivity {

    override suspend fun execute(project: Project) {
        if (!ProvenanceRegistry.isProvenanceEnabled()) return
        ServerPortDumpService.getInstance(project).dumpServerPortToFile()
    }
}
