/*
 * Holds one download update: its URL, state, and optional target path, byte counts and message.
 */
package com.zendelia.tool.downloader

data class DownloadProgress(
    val url: String,
    val state: DownloadState,
    val path: String? = null,
    val total: Long = 0L,
    val current: Long = 0L,
    val message: String? = null
)

enum class DownloadState {
    START, COMPLETED, ERROR
}
