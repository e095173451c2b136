/*
 * Finds the .claude folder under the project directory, its hooks subfolder and the
 * settings.local.json file inside it. Every call works the path out again from
 * getProjectDirectory.
 */
package com.intellij.code.provenance.core.claude.hooks

import com.intellij.code.provenance.core.events.utils.getProjectDirectory
import com.intellij.openapi.project.Project
import java.nio.file.Path

object PathsUtil {

    fun getClaudeDir(project : Project) : Path {
        val projectPath: Path = getProjectDirectory(project)
        return projectPath.resolve(".claude")
    }

    fun getHooksDir(project : Project) : Path {
        return getClaudeDir(project).resolve("hooks")
    }

    fun getSettingsFile(project : Project) : Path {
        return getClaudeDir(project).resolve("settings.local.json")
    }

}
