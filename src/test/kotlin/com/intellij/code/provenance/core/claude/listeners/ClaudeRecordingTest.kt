/*
 * Tests recording end to end: opening a project writes a port file named by the MD5 of the project
 * path in the temp directory and deletes it on close. A POST to the built-in server's
 * /api/provenance/call with a file path records that file in ProvenanceStorage as a Claude Code
 * generation. The installed Python hook script sends such a POST for a Write call. The properties
 * provenance.dump.port and provenance.enabled are set per test and cleared after each one, along
 * with closing every project the test opened.
 */
package com.intellij.code.provenance.core.claude.listeners

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.ProvenanceStorage
import com.intellij.code.provenance.core.claude.hooks.ClaudeHooksInstaller
import com.intellij.code.provenance.core.events.utils.contentHash
import com.intellij.code.provenance.core.events.utils.getEmptyHash
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.jetbrains.ide.BuiltInServerManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ClaudeRecordingTest {
    @TempDir
    lateinit var dir: Path
    private val projects = mutableListOf<Project>()

    @BeforeEach
    fun dumpPort() {
        // With this set, opening a project writes the port file, as the first test shows.
        System.setProperty("provenance.dump.port", "true")
    }

    @AfterEach
    fun close() {
        projects.forEach { ProjectManager.getInstance().closeProject(it) }
        System.clearProperty("provenance.dump.port")
        System.clearProperty("provenance.enabled")
    }

    private fun open(): Project = ProjectManager.getInstance().openProject(dir).also { projects.add(it) }

    private fun changes(project: Project) = ProvenanceStorage.getInstance(project).changes

    private fun portFile(projectDir: Path): Path {
        // Hex MD5 of the project directory's path string, encoded in UTF-8, the default of
        // Kotlin's toByteArray.
        val md5 = MessageDigest.getInstance("MD5").digest(projectDir.toString().toByteArray()).joinToString("") { "%02x".format(it) }
        return Path.of(System.getProperty("java.io.tmpdir"), "$md5-provenance-port.txt")
    }

    private fun call(method: String, body: String): Int {
        val uri = URI("http://localhost:${BuiltInServerManager.getInstance().port}/api/provenance/call")
        val request = HttpRequest.newBuilder(uri).method(method, HttpRequest.BodyPublishers.ofString(body)).build()
        // The response body is discarded; only the status code is returned.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
    }

    @Test
    fun `opening a project writes the port file and closing it deletes the file`() {
        val project = open()
        // The port file holds the server's port as plain decimal text.
        assertEquals(BuiltInServerManager.getInstance().port.toString(), portFile(dir).readText())
        ProjectManager.getInstance().closeProject(project)
        assertFalse(portFile(dir).exists())
    }

    @Test
    fun `with provenance disabled no port file is written`() {
        // Set before the project opens, so the startup work already sees provenance as off.
        System.setProperty("provenance.enabled", "false")
        open()
        assertFalse(portFile(dir).exists())
    }

    @Test
    fun `a posted file of an open project is recorded as a Claude Code generation`() {
        val project = open()
        val file = dir.resolve("a.txt").apply { writeText("hello") }
        // The request's timestamp, 42, is stored as given.
        assertEquals(200, call("POST", """{"file_path": "$file", "timestamp": 42}"""))
        val change = changes(project).single()
        assertEquals(DocumentChangesKind.CLAUDE_CODE_GENERATION, change.kind)
        assertEquals(file.toString(), change.file.path)
        // The old hash is the SHA-256 of the empty string and the new one that of the file's
        // current text "hello".
        assertEquals(getEmptyHash(), change.oldHash)
        assertEquals("hello".contentHash(), change.newHash)
        assertEquals(42, change.timestamp)

        val before = System.currentTimeMillis()
        // Without a timestamp the server stamps the change itself, with a time no earlier than
        // before.
        assertEquals(200, call("POST", """{"file_path": "$file"}"""))
        assertTrue(changes(project).last().timestamp >= before)
    }

    @Test
    fun `the endpoint refuses files it cannot record and bad requests`(@TempDir outside: Path) {
        val project = open()
        val elsewhere = outside.resolve("b.txt").apply { writeText("b") }
        // A file outside the project directory and a file that does not exist both get 404.
        assertEquals(404, call("POST", """{"file_path": "$elsewhere"}"""))
        assertEquals(404, call("POST", """{"file_path": "${dir.resolve("missing.txt")}"}"""))
        // A body that is not JSON gets 400, and GET, an unsupported method, gets 405.
        assertEquals(400, call("POST", "not json"))
        assertEquals(405, call("GET", ""))
        // None of the refused requests recorded anything.
        assertTrue(changes(project).isEmpty())
    }

    @Test
    fun `the installed hook script reports a Write call`(@TempDir otherProject: Path) {
        val project = open()
        // The install writes the hook script run below.
        assertTrue(runBlocking { ClaudeHooksInstaller.getInstance(project).install() }.success)
        val file = dir.resolve("a.txt").apply { writeText("hello") }
        // Hook input with a tool name, the tool's file path and the working directory.
        val hook = """{"tool_name": "Write", "tool_input": {"file_path": "$file"}, "cwd": "$dir"}"""

        // With CLAUDE_PROJECT_DIR naming a directory where no project is open, the script still
        // exits 0 but nothing is recorded.
        assertEquals(0, runHook(otherProject, hook))
        assertTrue(changes(project).isEmpty())
        // With the open project's directory, the same input records the file.
        assertEquals(0, runHook(dir, hook))
        assertEquals(file.toString(), changes(project).single().file.path)
    }

    private fun runHook(projectDir: Path, hook: String): Int {
        // Runs python3 from the PATH with the script that install wrote into .claude/hooks.
        val process = ProcessBuilder("python3", dir.resolve(".claude/hooks/post-tool-call.py").toString())
            .apply { environment()["CLAUDE_PROJECT_DIR"] = projectDir.toString() }
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        // The hook input goes to standard input, which is closed so the script reads to its end.
        process.outputStream.use { it.write(hook.toByteArray()) }
        return process.waitFor()
    }
}
