// Stand-in for the IDE platform (the host), not the platform itself: the project's content is its whole
// directory.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

class ProjectFileIndex private constructor(private val project: Project) {
    fun isInContent(file: VirtualFile): Boolean = file.toNioPath().startsWith(Path.of(project.basePath!!))

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ProjectFileIndex = ProjectFileIndex(project)
    }
}
