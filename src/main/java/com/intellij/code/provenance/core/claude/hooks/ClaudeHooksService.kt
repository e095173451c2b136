/*
 * Project-level service whose only state is a CoroutineScope supplied through its constructor;
 * project code fetches the instance with getInstance and launches coroutines in that scope.
 */
package com.intellij.code.provenance.core.claude.hooks

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.PROJECT)
class ClaudeHooksService(val coroutineScope: CoroutineScope) {

    companion object {
        fun getInstance(project: Project): ClaudeHooksService {
            return project.getService(ClaudeHooksService::class.java)
        }
    }
}
