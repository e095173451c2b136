package com.intellij.code.provenance.core.claude.hooks

import com.intellij.code.provenance.core.claude.ProvenanceClaudeBundle
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.UI
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.panel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings page that exposes the Claude Code hooks installation as an explicit user action.
 */
class ClaudeHooksConfigurable(private val project: Project) : SearchableConfigurable {

    /**
     * Set by createComponent and cleared by disposeUIResources; updateUI and performInstallation
     * return early while it is null, so they do nothing before the panel exists or after it is
     * disposed.
     */
    private var installer: ClaudeHooksInstaller? = null
    /**
     * The scope belongs to the project's ClaudeHooksService, not to this page, so
     * disposeUIResources does not cancel coroutines already launched here.
     */
    private val coroutineScope: CoroutineScope = ClaudeHooksService.getInstance(project).coroutineScope

    /**
     * Both widgets are read with safe calls, so a coroutine that finishes after disposeUIResources
     * nulls them updates nothing.
     */
    private var statusLabel: JLabel? = null
    private var installButton: JButton? = null

    override fun getId(): String = "com.intellij.code.provenance.claude.hooks"

    override fun getDisplayName(): String =
        ProvenanceClaudeBundle.message("claude.hooks.configurable.display.name")

    /**
     * The installer is looked up before the panel is built, and the panel starts in a neutral
     * state: the status reads as checking and the install button is disabled until updateUI
     * reports a result.
     */
    override fun createComponent(): JComponent {
        installer = project.getService(ClaudeHooksInstaller::class.java)
        return panel {
            row {
                label(ProvenanceClaudeBundle.message("claude.hooks.configurable.integration.title"))
                    .bold()
            }
            row {
                label(ProvenanceClaudeBundle.message("claude.hooks.configurable.description"))
                    .comment(ProvenanceClaudeBundle.message("claude.hooks.configurable.description.comment"))
            }
            row {
                label(ProvenanceClaudeBundle.message("claude.hooks.configurable.status.label"))
                statusLabel = label(ProvenanceClaudeBundle.message("claude.hooks.configurable.status.checking")).component
            }
            row {
                installButton =
                    button(ProvenanceClaudeBundle.message("claude.hooks.configurable.button.install")) {
                        performInstallation()
                    }.component
                // Only updateUI enables the button, and only when the evaluated state is ELIGIBLE.
                installButton?.isEnabled = false
            }
        }
    }

    /**
     * Always false, so apply has nothing to save; installation takes effect as soon as the button
     * is pressed.
     */
    override fun isModified(): Boolean = false

    override fun apply() {
        // No persisted settings are stored here; everything is driven by installer state checks.
    }

    /**
     * Resetting the page is what starts the state evaluation that fills in the status label and
     * button.
     */
    override fun reset() {
        updateUI()
    }

    override fun disposeUIResources() {
        statusLabel = null
        installButton = null
        installer = null
    }

    private fun updateUI() {
        // Captured in a local so the launched coroutine keeps a non-null installer even if the
        // field is cleared meanwhile.
        val currentInstaller = installer ?: return
        coroutineScope.launch {
            try {
                val state = withContext(Dispatchers.IO) { currentInstaller.evaluateState() }
                // Widget updates run on the UI dispatcher with ModalityState.any() so they are
                // applied while the modal settings dialog is open.
                withContext(Dispatchers.UI + ModalityState.any().asContextElement()) {
                    statusLabel?.text = state.message
                    installButton?.isEnabled = state == ClaudeHooksInstaller.InstallState.ELIGIBLE
                }
            } catch (error: Throwable) {
                // Any failure during evaluation shows its message, or an empty string when it has
                // none, and leaves installation disabled.
                withContext(Dispatchers.UI + ModalityState.any().asContextElement()) {
                    statusLabel?.text = ProvenanceClaudeBundle.message(
                        "claude.hooks.configurable.status.error.evaluating",
                        error.message ?: ""
                    )
                    installButton?.isEnabled = false
                }
            }
        }
    }

    private fun performInstallation() {
        val currentInstaller = installer ?: return
        // Disabling the button before launching the coroutine stops a second click from starting
        // another install while one is running.
        installButton?.isEnabled = false
        statusLabel?.text = ProvenanceClaudeBundle.message("claude.hooks.configurable.status.installing")

        coroutineScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { currentInstaller.install() }
                withContext(Dispatchers.UI + ModalityState.any().asContextElement()) {
                    if (result.success) {
                        statusLabel?.text = result.message
                        // After a successful install, the state is evaluated again; its message
                        // then replaces the install result text, and the button stays enabled only
                        // if the state is still ELIGIBLE.
                        updateUI()
                    } else {
                        statusLabel?.text = ProvenanceClaudeBundle.message(
                            "claude.hooks.configurable.status.error.installing",
                            result.message
                        )
                        // On a failed result the button is re-enabled without re-evaluating, so
                        // the user can retry directly; a thrown error is handled the same way
                        // below.
                        installButton?.isEnabled = true
                    }
                }
            } catch (error: Throwable) {
                withContext(Dispatchers.UI + ModalityState.any().asContextElement()) {
                    statusLabel?.text = ProvenanceClaudeBundle.message(
                        "claude.hooks.configurable.status.error.installing",
                        error.message ?: ""
                    )
                    installButton?.isEnabled = true
                }
            }
        }
    }
}
