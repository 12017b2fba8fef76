package com.altatix.client.response

/** One file's outcome: formatted, unchanged, skipped or failed. */
data class FormatFileResult(
    val path: String,
    val status: String,
    val message: String? = null,
)
