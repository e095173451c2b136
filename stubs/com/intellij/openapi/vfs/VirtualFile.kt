// Stand-in for the IDE platform (the host), not the platform itself: files, read from the disk each time.
package com.intellij.openapi.vfs

import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path

class VirtualFile internal constructor(private val nioPath: Path) {
    val path: String get() = nioPath.toString()

    /** No per-file encodings are set here, so every file is read in UTF-8. */
    val charset: Charset get() = Charsets.UTF_8

    fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

    fun toNioPath(): Path = nioPath
}

class LocalFileSystem private constructor() {
    fun findFileByNioFile(file: Path): VirtualFile? = if (Files.exists(file)) VirtualFile(file) else null

    /** Nothing is cached, so there is nothing to refresh first. */
    fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFileByNioFile(file)

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance(): LocalFileSystem = instance
    }
}
