// Stand-in for the IDE platform (the host), not the platform itself: the application, its UI dispatcher
// (Swing's) and read actions. Nothing here writes under a write action, so a read runs at once.
package com.intellij.openapi.application

import com.intellij.openapi.util.ThrowableComputable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

class Application internal constructor() {
    /** True under the tests, where Surefire sets the system property host.unit.test.mode. */
    val isUnitTestMode: Boolean get() = java.lang.Boolean.getBoolean("host.unit.test.mode")
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}

/** The host opens no modal dialogs, so every modality lets the UI run. */
object ModalityState {
    @JvmStatic
    fun any(): ModalityState = this
}

/**
 * An empty context here, unlike the platform, where the element carries the modality.
 */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

val Dispatchers.UI: CoroutineDispatcher get() = Dispatchers.Swing

object ReadAction {
    @JvmStatic
    fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()
}

fun <T> runReadAction(action: () -> T): T = action()
