/*
 * Builds a recorded change from a tool edit's kind, file, content hashes, time and offset, then
 * appends it to the project's provenance storage.
 */
package com.intellij.code.provenance.core.events.listeners.utils

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.DocumentChange
import com.intellij.code.provenance.core.ProvenanceStorage
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Passes its arguments to DocumentChange in the same order; a null newHash is kept as null.
 */
fun createToolDocumentChange(
    kind: DocumentChangesKind,
    file: VirtualFile,
    oldHash: String,
    newHash: String?,
    timestamp: Long,
    offset: Int,
): DocumentChange = DocumentChange(kind, file, oldHash, newHash, timestamp, offset)

fun saveToolChange(project: Project, change: DocumentChange) {
    ProvenanceStorage.getInstance(project).save(change)
}
