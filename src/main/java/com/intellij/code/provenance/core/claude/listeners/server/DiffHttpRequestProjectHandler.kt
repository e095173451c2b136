/*
 * Records a Claude Code generation change for a posted file path, but only when the file belongs
 * to this project's content. The HTTP handler calls handle on each open project in turn. handle
 * resolves the path and checks content membership under a read action, then notifyDocumentChange
 * reads and hashes the current text and passes the event to saveToolChange. A false result lets
 * the caller try the next project.
 */
package com.intellij.code.provenance.core.claude.listeners.server

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.events.listeners.utils.createToolDocumentChange
import com.intellij.code.provenance.core.events.listeners.utils.saveToolChange
import com.intellij.code.provenance.core.events.utils.decodeCurrentContent
import com.intellij.code.provenance.core.events.utils.contentHash
import com.intellij.code.provenance.core.events.utils.getEmptyHash
import com.intellij.code.provenance.core.events.utils.findVirtualFileByPath
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
internal class DiffHttpRequestProjectHandler(val project: Project) {
  companion object {
    private val LOG = logger<DiffHttpRequestProjectHandler>()

    fun getInstance(project: Project): DiffHttpRequestProjectHandler =
        project.getService(DiffHttpRequestProjectHandler::class.java)
  }

  fun handle(request: DiffFileRequest): Boolean {
    val file = findVirtualFileByPath(project, request.filePath, true)
    if (file != null) {
      // Files outside this project's content return false, so another open project can still claim
      // them.
      val inContent = ReadAction.compute<Boolean, Throwable> { ProjectFileIndex.getInstance(project).isInContent(file) }
      if (inContent) {
        notifyDocumentChange(file, request)
        return true
      }
    }
    return false
  }

  private fun notifyDocumentChange(file: VirtualFile, request: DiffFileRequest) {
    val newContent = runReadAction { decodeCurrentContent(file, project) }
    // newHash is null when decoding yields no content.
    val newHash = newContent?.contentHash()
    // The old side is always the empty hash, so the event spans from empty content to the file's
    // whole current content.
    val oldHash = getEmptyHash()
    val evt =
      createToolDocumentChange(
        DocumentChangesKind.CLAUDE_CODE_GENERATION,
        file,
        oldHash,
        newHash,
        request.timestamp ?: System.currentTimeMillis(),
        0,
      )
    saveToolChange(project, evt)
    LOG.debug("DocumentChange event dispatched to ProvenanceStorage for file: ${request.filePath}")
  }
}
