// Stand-in for the IDE platform (the host), not the platform itself: what the host disposes when its owner closes.
package com.intellij.openapi

interface Disposable {
    fun dispose()
}
