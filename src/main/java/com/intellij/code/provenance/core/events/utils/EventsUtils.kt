package com.intellij.code.provenance.core.events.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Throws a NullPointerException when the project has no base path.
 */
fun getProjectDirectory(project: Project): Path = Path.of(project.basePath!!)

/**
 * A relative path resolves against the project directory; null when no file is there.
 */
fun findVirtualFileByPath(project: Project, path: String, refresh: Boolean): VirtualFile? {
    // An absolute path ignores the project directory. normalize folds "..", so "a/../b.txt"
    // resolves to the project's b.txt.
    val nioPath = getProjectDirectory(project).resolve(path).normalize()
    val fileSystem = LocalFileSystem.getInstance()
    return if (refresh) fileSystem.refreshAndFindFileByNioFile(nioPath) else fileSystem.findFileByNioFile(nioPath)
}

/**
 * The file's text decoded in its charset; null when it cannot be read.
 */
fun decodeCurrentContent(file: VirtualFile, project: Project): String? =
    try {
        // Decoding itself never throws: malformed bytes become replacement characters.
        String(file.contentsToByteArray(), file.charset)
    } catch (e: IOException) {
        null
    }

/**
 * Lowercase hex of the SHA-256 of the UTF-8 bytes, always 64 characters.
 */
fun String.contentHash(): String =
    MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

fun getEmptyHash(): String = "".contentHash()
