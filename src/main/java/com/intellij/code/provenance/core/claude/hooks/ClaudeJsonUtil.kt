/*
 * Reads, checks and writes the hooks section of a Claude settings JSON file. The expected hook is
 * one PostToolUse entry with the Write|Edit|MultiEdit|NotebookEdit matcher and a single command
 * hook that runs the POST_TOOL_CALL_PY script with python3 from the project's .claude/hooks
 * folder. Both checks parse the file with parseJsonFile and compare against that shape through
 * isValidHookArray. updateSettingsWithHooks writes the shape from the lazily built postToolJson
 * back out through writeJsonFile. The check methods return false on any read or parse failure,
 * while the update lets parse and I/O exceptions reach the caller.
 */
package com.intellij.code.provenance.core.claude.hooks

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.util.system.OS
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.Path

private const val HOOK_MATCHER : String = "Write|Edit|MultiEdit|NotebookEdit"
private const val POST_TOOL : String = "PostToolUse"

object ClaudeJsonUtil {

    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create()

    // Create *.json snippet for hooks
    private val postToolJson by lazy { createToolCall(POST_TOOL_CALL_PY) }

    /**
     * With hookName "h.py" on Linux this gives python3 "$CLAUDE_PROJECT_DIR"/.claude/hooks/h.py.
     * Only the variable is quoted there, so a project path with spaces still works.
     */
    internal fun buildHook(hookName: String): String =
        if (OS.CURRENT == OS.Windows) {
            // on Windows, the project dir variable uses %VAR% syntax
            "python3 \"%CLAUDE_PROJECT_DIR%/.claude/hooks/$hookName\""
        } else {
            // on other OSs, the project dir variable uses $VAR syntax
            "python3 \"\$CLAUDE_PROJECT_DIR\"/.claude/hooks/$hookName"
        }

    /**
     * True only when a PostToolUse key exists but its value is not exactly the expected hook. An
     * empty array also counts. A missing file or key gives false.
     */
    fun hasPostToolUse(settingsFile: Path): Boolean {
        if (!Files.exists(settingsFile)) return false
        return try {
            val jsonObject = parseJsonFile(settingsFile)
            val hooksObject = jsonObject.getAsJsonObject("hooks") ?: return false
            if (!hooksObject.has(POST_TOOL)) return false

            val postToolUseArray = hooksObject.getAsJsonArray(POST_TOOL) ?: JsonArray()
            !isValidHookArray(postToolUseArray)
        } catch (e: Exception) {
            // A hooks or PostToolUse value of the wrong JSON type makes the getAs calls throw,
            // which ends up here.
            false
        }
    }

    fun hasValidHooksConfiguration(settingsFile: Path): Boolean {
        if (!Files.exists(settingsFile)) return false

        return try {
            val jsonObject = parseJsonFile(settingsFile)
            val hooksObject = jsonObject.getAsJsonObject("hooks") ?: return false

            val postToolUseArray = hooksObject.getAsJsonArray(POST_TOOL)

            postToolUseArray != null && isValidHookArray(postToolUseArray)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Replaces the whole hooks object, so any other hook events in the file are dropped. Other
     * top-level settings are kept.
     */
    fun updateSettingsWithHooks(settingsFile: Path) {
        val settingsObject = if (Files.exists(settingsFile)) parseJsonFile(settingsFile) else JsonObject()
        val hooksObject = JsonObject()

        // Add hooks configuration
        hooksObject.add(POST_TOOL, postToolJson)

        // Add the hooks object to the settings
        settingsObject.add("hooks", hooksObject)

        // Ensure directory exists and write the file
        writeJsonFile(settingsFile, settingsObject)
    }

    private fun parseJsonFile(file: Path): JsonObject {
        InputStreamReader(Files.newInputStream(file), Charsets.UTF_8).use { reader ->
            val jsonElement = JsonParser.parseReader(reader)
            // A root that isn't a JSON object, such as an array, is treated as empty, so an update
            // would overwrite it.
            return if (jsonElement.isJsonObject) jsonElement.asJsonObject else JsonObject()
        }
    }

    private fun writeJsonFile(file: Path, jsonObject: JsonObject) {
        file.parent?.let { Files.createDirectories(it) }

        OutputStreamWriter(Files.newOutputStream(file), Charsets.UTF_8).use { writer ->
            gson.toJson(jsonObject, writer)
        }
    }

    private fun isValidHookArray(hookArray: JsonArray): Boolean {
        // Two matcher entries fail this check even if one of them is correct.
        if (hookArray.size() != 1) return false

        val hookElement = hookArray[0]
        if (!hookElement.isJsonObject) return false

        val hookObject = hookElement.asJsonObject
        val matcher = hookObject.getAsJsonPrimitive("matcher")
        val hooksArray = hookObject.getAsJsonArray("hooks")

        if (matcher?.asString != HOOK_MATCHER || hooksArray == null || hooksArray.size() != 1) return false

        // Verify the inner hook structure
        val innerHook = hooksArray[0]
        return isValidCommandHook(innerHook)
    }

    private fun isValidCommandHook(hook: JsonElement): Boolean {
        if (!hook.isJsonObject) return false

        val hookObject = hook.asJsonObject
        val type = hookObject.getAsJsonPrimitive("type")
        val command = hookObject.getAsJsonPrimitive("command")

        // toString gives the quoted JSON form of the primitive, so this is a substring check on
        // that form. Extra text around the script name is accepted.
        return type?.asString == "command" && command?.toString()?.contains(POST_TOOL_CALL_PY) == true
    }

    private fun createToolCall(hookName: String): JsonArray {
        val hookArray = JsonArray()
        val hookObject = JsonObject()

        hookObject.addProperty("matcher", HOOK_MATCHER)

        val hooksArray = JsonArray()
        val innerHookObject = JsonObject()
        innerHookObject.addProperty("type", "command")
        innerHookObject.addProperty("command", buildHook(hookName))

        hooksArray.add(innerHookObject)
        hookObject.add("hooks", hooksArray)
        hookArray.add(hookObject)
        return hookArray
    }
}
