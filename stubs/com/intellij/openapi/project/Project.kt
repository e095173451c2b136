// Stand-in for the IDE platform (the host), not the platform itself: a project opened from a directory,
// holding its project services, and the manager of the open projects.
package com.intellij.openapi.project

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.startup.ProjectActivity
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class Project internal constructor(val basePath: String?) {
    private val services = LinkedHashMap<Class<*>, Any>()

    /** Handed to the services that take a scope; cancelled when the project closes. */
    internal val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    var isDisposed: Boolean = false
        private set

    /** Each service is created once per project, from its constructor. */
    fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        serviceClass.cast(services.getOrPut(serviceClass) { createInstance(serviceClass, this) })
    }

    internal fun dispose() {
        isDisposed = true
        coroutineScope.cancel()
        synchronized(services) { services.values.reversed() }.filterIsInstance<Disposable>().forEach { it.dispose() }
    }
}

/** Creates a service or an extension, handing its constructor the project or the project's scope. */
internal fun <T> createInstance(type: Class<T>, project: Project?): T {
    val constructor = type.declaredConstructors.first()
    constructor.isAccessible = true
    val arguments = constructor.parameterTypes.map { if (it == CoroutineScope::class.java) project!!.coroutineScope else project }
    return type.cast(constructor.newInstance(*arguments.toTypedArray()))
}

class ProjectManager private constructor() {
    private val projects = CopyOnWriteArrayList<Project>()

    val openProjects: Array<Project> get() = projects.toTypedArray()

    /** Opens the directory as a project, then runs the plug-in's post-startup activities for it. */
    fun openProject(directory: Path): Project {
        val project = Project(directory.toAbsolutePath().normalize().toString())
        projects.add(project)
        runBlocking {
            PluginDescriptor.createExtensions<ProjectActivity>("postStartupActivity", project).forEach { it.execute(project) }
        }
        return project
    }

    fun closeProject(project: Project) {
        projects.remove(project)
        project.dispose()
    }

    companion object {
        private val instance = ProjectManager()

        @JvmStatic
        fun getInstance(): ProjectManager = instance
    }
}
