package com.intellij.code.provenance.core.claude.hooks

import com.intellij.code.provenance.core.claude.ProvenanceClaudeBundle
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.util.application
import java.io.IOException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val POST_TOOL_RESOURCE = "/claude/post-tool-call.py"

/**
 * File name of the installed script inside the hooks directory.
 */
const val POST_TOOL_CALL_PY: String = "post-tool-call.py"

/**
 * Installer for Claude Code hooks. This component is responsible for:
 * 1. Evaluating whether hooks can be installed
 * 2. Installing hook scripts to the hooks directory
 * 3. Updating the settings file to enable hooks
 */
@Service(Service.Level.PROJECT)
class ClaudeHooksInstaller(private val project: Project) {
    enum class InstallState(val messageKey: String) {
        INSTALLED("claude.hooks.state.installed"),
        ELIGIBLE("claude.hooks.state.eligible"),
        INELIGIBLE_CLAUDE_NOT_FOUND("claude.hooks.state.ineligible.claude.not.found"),
        INELIGIBLE_PYTHON3_NOT_FOUND("claude.hooks.state.ineligible.python3.not.found"),
        INELIGIBLE_HOOKS_ALREADY_INSTALLED("claude.hooks.state.ineligible.hooks.already.installed"),
        INELIGIBLE_POST_ALREADY_DEFINED("claude.hooks.state.ineligible.post.already.defined"),
        ERROR("claude.hooks.state.error");

        /**
         * Resolved from the bundle on each access.
         */
        val message: String get() = ProvenanceClaudeBundle.message(messageKey)
    }

    /**
     * error is set only when an unexpected exception ended the install.
     */
    data class InstallResult(
        val success: Boolean,
        val message: String,
        val error: String? = null
    )

    // Mutex to prevent concurrent installation attempts
    private val installMutex = Mutex()

    /**
     * Evaluate whether hooks can be installed and their current state.
     */
    fun evaluateState(): InstallState {
        try {
            // Phase 1: Check system requirements
            if (!application.isUnitTestMode) {
                if (!isClaudeCodeDetected()) return InstallState.INELIGIBLE_CLAUDE_NOT_FOUND
                if (!isPython3Available()) return InstallState.INELIGIBLE_PYTHON3_NOT_FOUND
            }

            // Phase 2: Check hook installation status
            val hooksDir = PathsUtil.getHooksDir(project)
            val settingsFile = PathsUtil.getSettingsFile(project)

            // Check if hooks are already installed and valid
            if (areHooksInstalled(hooksDir, settingsFile)) {
                return InstallState.INSTALLED
            }

            // Check if conflicting hooks exist
            if (settingsFile.exists() && hasExistingHooksConfiguration(settingsFile)) {
                // Reached only when a PostToolUse entry exists but is not a valid one of ours: if
                // our script is present it counts as already installed, otherwise another post
                // hook holds that slot.
                if (hookFileExist(hooksDir)) {
                    return InstallState.INELIGIBLE_HOOKS_ALREADY_INSTALLED
                } else {
                    return InstallState.INELIGIBLE_POST_ALREADY_DEFINED
                }
            }

            return InstallState.ELIGIBLE
        } catch (e: Exception) {
            // Any exception from the checks reports ERROR instead of propagating; install then
            // refuses.
            return InstallState.ERROR
        }
    }

    /**
     * Install hooks with transaction-like behavior and concurrency control.
     */
    suspend fun install(): InstallResult = installMutex.withLock {
        // Evaluated under the lock so two concurrent calls cannot both see ELIGIBLE and both write
        // the script and settings.
        val state = evaluateState()
        if (state != InstallState.ELIGIBLE) {
            return InstallResult(
                success = false,
                message = ProvenanceClaudeBundle.message("claude.hooks.install.cannot.install", state.message)
            )
        }
        val claudeDir = PathsUtil.getClaudeDir(project)
        val hooksDir = PathsUtil.getHooksDir(project)
        val settingsFile = PathsUtil.getSettingsFile(project)

        // The lock stays held while the file work runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                // Phase 1: Ensure directories exist
                claudeDir.createDirectories()
                hooksDir.createDirectories()
                // Phase 2: Copy hook scripts
                val hooksCopied = copyHookScripts(hooksDir)
                // False means the bundled script was missing or the copy hit an IOException.
                if (!hooksCopied) {
                    return@withContext InstallResult(
                        success = false,
                        message = ProvenanceClaudeBundle.message("claude.hooks.install.failed.copy.scripts")
                    )
                }

                // Phase 3: Update settings.json
                try {
                    ClaudeJsonUtil.updateSettingsWithHooks(settingsFile)
                } catch (e: Exception) {
                    // Rollback copied files on settings update failure
                    rollbackHookFiles(hooksDir)
                    return@withContext InstallResult(
                        success = false,
                        message = ProvenanceClaudeBundle.message("claude.hooks.install.failed.update.settings", e.message ?: "")
                    )
                }
                // Phase 4: Success!
                InstallResult(
                    success = true,
                    message = ProvenanceClaudeBundle.message("claude.hooks.install.success")
                )
            } catch (e: Exception) {
                // Best-effort rollback on any failure
                rollbackHookFiles(hooksDir)
                // Reached for failures outside the settings step, such as creating directories;
                // error keeps the exception text.
                InstallResult(
                    success = false,
                    message = ProvenanceClaudeBundle.message("claude.hooks.install.failed", e.message ?: ""),
                    error = e.toString()
                )
            }
        }
    }

    /**
     * Check if Claude Code is installed in the system.
     */
    private fun isClaudeCodeDetected(): Boolean {
        // Every supported OS uses the same home-relative file; any other OS counts as Claude Code
        // not found.
        val configPath = when {
            SystemInfo.isMac -> "~/.claude.json"
            SystemInfo.isWindows -> "~/.claude.json"
            SystemInfo.isLinux -> "~/.claude.json"
            else -> return false
        }

        val expandedPath = OSAgnosticPathUtil.expandUserHome(configPath)
        val path = Paths.get(expandedPath)
        // A directory at that path does not count.
        return path.exists() && path.isRegularFile()
    }

    /**
     * Check if Python 3 is available on the system.
     */
    private fun isPython3Available(): Boolean {
        return try {
            // Merging stderr leaves one stream; a launch failure, such as python3 not on PATH, or
            // a non-zero exit, or no exit within 10 seconds, means unavailable.
            val python3Process = ProcessBuilder("python3", "--version")
                .redirectErrorStream(true)
                .start()
            try {
                python3Process.waitFor(10, TimeUnit.SECONDS) && python3Process.exitValue() == 0
            } finally {
                // Closes the process's streams, and ends it when it has not exited in time.
                python3Process.destroy()
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Check if hooks are properly installed.
     */
    private fun areHooksInstalled(hooksDir: Path, settingsFile: Path): Boolean {
        // Check if hook script files exist
        if (!hookFileExist(hooksDir)) {
            return false
        }

        // Check if settings.json has what we expect
        if (!settingsFile.exists() || !hasValidHooksConfiguration(settingsFile)) {
            return false
        }
        return true
    }

    private fun hookFileExist(hooksDir: Path): Boolean {
        val postHook = hooksDir.resolve(POST_TOOL_CALL_PY)
        return postHook.exists()
    }

    /**
     * Check if there's any existing hooks configuration (even if not ours).
     */
    private fun hasExistingHooksConfiguration(settingsFile: Path): Boolean {
        return ClaudeJsonUtil.hasPostToolUse(settingsFile)
    }

    /**
     * Check if hooks configuration is valid and points to our hook scripts.
     */
    private fun hasValidHooksConfiguration(settingsFile: Path): Boolean {
        return ClaudeJsonUtil.hasValidHooksConfiguration(settingsFile)
    }

    /**
     * Copy hook scripts to the hooks directory, overwriting existing files.
     * Returns true if successful, false otherwise.
     */
    fun copyHookScripts(hooksDir: Path): Boolean {
        try {
            // The leading slash resolves from the classpath root; null when the script is not
            // packaged.
            val pythonScript = javaClass.getResourceAsStream(POST_TOOL_RESOURCE)
            if (pythonScript != null) {
                pythonScript.use { input ->
                    val postHookFile = hooksDir.resolve(POST_TOOL_CALL_PY)
                    // Default options create the file or truncate an existing one.
                    postHookFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                return true
            } else {
                return false
            }
        } catch (e: IOException) {
            // Only I/O errors map to false; other exceptions reach the caller.
            return false
        }
    }

    /**
     * Best-effort rollback of hook files on failure.
     */
    private fun rollbackHookFiles(hooksDir: Path) {
        try {
            val postToolCallFile = hooksDir.resolve(POST_TOOL_CALL_PY)
            // A missing file is not an error; any other failure is swallowed.
            postToolCallFile.deleteIfExists()
        } catch (e: Exception) {
            // Ignore rollback errors
        }
    }

    companion object {
        fun getInstance(project: Project): ClaudeHooksInstaller {
            return project.getService(ClaudeHooksInstaller::class.java)
        }
    }
}
