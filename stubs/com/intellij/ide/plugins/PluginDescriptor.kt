// Stand-in for the IDE platform (the host), not the platform itself: reads the plug-in's
// META-INF/plugin.xml from the classpath and creates the extensions it registers.
package com.intellij.ide.plugins

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.createInstance
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object PluginDescriptor {
    private val extensions: List<Element> by lazy {
        val document = PluginDescriptor::class.java.getResourceAsStream("/META-INF/plugin.xml")!!.use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
        }
        val nodes = document.getElementsByTagName("extensions").item(0).childNodes
        (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>()
    }

    /** Each extension registered under [name], its class named by its implementation or instance attribute. */
    fun <T> createExtensions(name: String, project: Project?): List<T> =
        extensions.filter { it.tagName == name }.map {
            val className = it.getAttribute("implementation").ifEmpty { it.getAttribute("instance") }
            @Suppress("UNCHECKED_CAST")
            createInstance(Class.forName(className), project) as T
        }
}
