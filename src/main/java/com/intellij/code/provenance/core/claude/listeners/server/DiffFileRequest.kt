package com.intellij.code.provenance.core.claude.listeners.server

import com.google.gson.annotations.SerializedName

/**
 * The timestamp defaults to the time of parsing when the body omits it.
 */
data class DiffFileRequest(
    @SerializedName("file_path") val filePath: String,
    @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis()
)
