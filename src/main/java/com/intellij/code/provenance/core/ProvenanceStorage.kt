package com.intellij.code.provenance.core

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * One recorded change of a file: the hashes of its content before and after, and when it happened.
 */
data class DocumentChange(
    val kind: DocumentChangesKind,
    val file: VirtualFile,
    val oldHash: String,
    val newHash: String?,
    val timestamp: Long,
    val offset: Int
)

/**
 * Keeps the project's recorded changes in the order they were saved.
 */
@Service(Service.Level.PROJECT)
class ProvenanceStorage {
    /**
     * Guarded by its own monitor; every read and every write locks it.
     */
    private val savedChanges = mutableListOf<DocumentChange>()

    /**
     * Returns a snapshot copy, so callers can iterate it while other threads keep saving.
     */
    val changes: List<DocumentChange> get() = synchronized(savedChanges) { savedChanges.toList() }

    fun save(change: DocumentChange) {
        synchronized(savedChanges) { savedChanges.add(change) }
        // Logged outside the lock, so logging does not hold up other savers. A null newHash prints
        // as null.
        LOG.info("Saved ${change.kind} change of ${change.file.path}: ${change.oldHash} -> ${change.newHash} at ${change.timestamp}")
    }

    companion object {
        private val LOG = logger<ProvenanceStorage>()

        fun getInstance(project: Project): ProvenanceStorage = project.getService(ProvenanceStorage::class.java)
    }
}
