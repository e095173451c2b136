// Stand-in for the IDE platform (the host), not the platform itself: the start. Opens the project
// directory given as the argument, runs the plug-in in it and shows its settings pages in a window;
// closing the window closes the project and exits.
package com.intellij

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.ProjectManager
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlin.system.exitProcess
import org.jetbrains.ide.BuiltInServerManager

fun main(args: Array<String>) {
    BuiltInServerManager.getInstance().waitForStart()
    val project = ProjectManager.getInstance().openProject(Path.of(args.single()))
    SwingUtilities.invokeLater {
        val configurables = PluginDescriptor.createExtensions<SearchableConfigurable>("projectConfigurable", project)
        val tabs = JTabbedPane()
        for (configurable in configurables) {
            tabs.addTab(configurable.getDisplayName(), configurable.createComponent())
            configurable.reset()
        }
        JFrame("Settings - ${project.basePath}").apply {
            defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
            addWindowListener(object : WindowAdapter() {
                override fun windowClosing(event: WindowEvent) {
                    configurables.forEach { it.disposeUIResources() }
                    ProjectManager.getInstance().closeProject(project)
                    exitProcess(0)
                }
            })
            contentPane = tabs
            pack()
            isVisible = true
        }
    }
}
