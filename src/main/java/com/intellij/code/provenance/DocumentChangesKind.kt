/*
 * Defines the kinds of recorded document change; only Claude Code generation exists.
 */
package com.intellij.code.provenance

enum class DocumentChangesKind {
    CLAUDE_CODE_GENERATION
}
