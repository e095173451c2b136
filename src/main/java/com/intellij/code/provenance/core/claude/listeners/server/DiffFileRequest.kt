package com.intellij.code.provenance.core.claude.listeners.server

import com.google.gson.annotations.SerializedName

/**
 * The timestamp is null when the body omits it; the change is then recorded at the time of handling.
 */
data class DiffFileRequest(
    @SerializedName("file_path") val filePath: String,
    @SerializedName("timestamp") val timestamp: Long? = null
)
