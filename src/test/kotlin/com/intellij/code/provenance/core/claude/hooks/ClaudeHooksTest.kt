/*
 * Tests the Claude hooks installer on a temporary project directory: the settings page's status
 * and install button, refusal when a foreign PostToolUse entry or the hook script already exists,
 * rollback of the script when the settings file cannot be parsed, and Claude Code detection
 * through the home directory's .claude.json. Each test opens a project on the directory and writes
 * .claude/settings.local.json before acting. The page is built and clicked on the Swing thread,
 * and its status and button are then polled with waitFor, since they change after those calls
 * return.
 */
package com.intellij.code.provenance.core.claude.hooks

import com.intellij.code.provenance.core.claude.ProvenanceClaudeBundle
import com.intellij.code.provenance.core.claude.hooks.ClaudeHooksInstaller.InstallState
import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.Container
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ClaudeHooksTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var project: Project
    /**
     * A getter rather than an initializer, because JUnit injects the lateinit dir after
     * construction, and reading it at construction would throw.
     */
    private val settings get() = dir.resolve(".claude/settings.local.json")
    private val script get() = dir.resolve(".claude/hooks/post-tool-call.py")

    @BeforeEach
    fun open() {
        project = ProjectManager.getInstance().openProject(dir)
        // Only .claude is created here; the hooks folder and script exist only once a test or the
        // installer makes them.
        settings.parent.createDirectories()
    }

    @AfterEach
    fun close() = ProjectManager.getInstance().closeProject(project)

    @Test
    fun `the settings page shows the state and installs the hooks`() {
        // An unrelated key that the install must keep, checked after the click.
        settings.writeText("""{"model": "opus"}""")
        // single() also asserts that exactly one project settings page is registered.
        val configurable = PluginDescriptor.createExtensions<SearchableConfigurable>("projectConfigurable", project).single()
        lateinit var page: Container
        // The page is created and reset on the Swing thread; reset loads the current state into
        // it.
        SwingUtilities.invokeAndWait { page = configurable.createComponent()!!.also { configurable.reset() } }
        val button = components<JButton>(page).single()
        // The page first reports eligible, with the button enabled.
        waitFor { status(page) == InstallState.ELIGIBLE.message && button.isEnabled }

        SwingUtilities.invokeAndWait { button.doClick() }
        // After the click, the status turns to installed and the button is disabled.
        waitFor { status(page) == InstallState.INSTALLED.message && !button.isEnabled }
        assertTrue(script.exists())
        assertTrue(ClaudeJsonUtil.hasValidHooksConfiguration(settings))
        // The key written before install is still in the rewritten settings.
        assertTrue(settings.readText().contains("\"model\": \"opus\""))
    }

    @Test
    fun `a foreign PostToolUse entry blocks the install`() {
        val installer = ClaudeHooksInstaller.getInstance(project)
        // A PostToolUse entry with a Write matcher and no hooks of its own counts as foreign.
        settings.writeText("""{"hooks": {"PostToolUse": [{"matcher": "Write", "hooks": []}]}}""")
        assertEquals(InstallState.INELIGIBLE_POST_ALREADY_DEFINED, installer.evaluateState())

        script.parent.createDirectories()
        script.writeText("")
        // With both a foreign entry and an existing script, the already-installed state takes
        // precedence over the foreign-entry state.
        assertEquals(InstallState.INELIGIBLE_HOOKS_ALREADY_INSTALLED, installer.evaluateState())
        val result = runBlocking { installer.install() }
        assertFalse(result.success)
        // A refused install reports the state's message wrapped in the cannot-install message.
        assertEquals(
            ProvenanceClaudeBundle.message("claude.hooks.install.cannot.install", InstallState.INELIGIBLE_HOOKS_ALREADY_INSTALLED.message),
            result.message
        )
    }

    @Test
    fun `a malformed settings file fails the install and rolls the script back`() {
        // An unclosed brace, which no JSON parser accepts.
        settings.writeText("{")
        val result = runBlocking { ClaudeHooksInstaller.getInstance(project).install() }
        assertFalse(result.success)
        // Formatting with an empty argument yields the message's fixed text, so only that part is
        // compared and the parse error's detail is ignored.
        assertTrue(result.message.startsWith(ProvenanceClaudeBundle.message("claude.hooks.install.failed.update.settings", "")))
        // The script written before the settings update is deleted again when the update fails.
        assertFalse(script.exists())
    }

    @Test
    fun `without a regular claude json file in the home directory Claude Code is not found`(@TempDir home: Path) {
        // .claude.json exists but as a directory, not a regular file.
        home.resolve(".claude.json").createDirectories()
        val userHome = System.getProperty("user.home")
        System.setProperty("user.home", home.toString())
        // The application's isUnitTestMode reads this property, so the check runs as it would
        // outside tests.
        System.setProperty("host.unit.test.mode", "false")
        try {
            assertEquals(InstallState.INELIGIBLE_CLAUDE_NOT_FOUND, ClaudeHooksInstaller.getInstance(project).evaluateState())
        } finally {
            // Runs even when the assertion fails, so later tests get the real home and unit-test
            // mode back.
            System.setProperty("user.home", userHome)
            System.setProperty("host.unit.test.mode", "true")
        }
    }

    /**
     * Depth-first flattening of the Swing tree, each container listed before its children.
     */
    private fun all(root: Container): List<Any> = root.components.flatMap { listOf(it) + if (it is Container) all(it) else emptyList() }

    private inline fun <reified T> components(root: Container): List<T> = all(root).filterIsInstance<T>()

    /** The label that follows "Status:". */
    private fun status(page: Container): String? {
        val labels = components<JLabel>(page)
        val index = labels.indexOfFirst { it.text == ProvenanceClaudeBundle.message("claude.hooks.configurable.status.label") }
        // Relies on the status value being the label added right after the Status: label.
        return labels[index + 1].text
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms for up to 10 seconds, then fails with "timed out".
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out")
            Thread.sleep(20)
        }
    }
}
