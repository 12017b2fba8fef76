package com.altatix.client.response

/** A file's text and the [version] it had when read. */
data class FileTextResponse(
    val text: String,
    val version: String,
)
