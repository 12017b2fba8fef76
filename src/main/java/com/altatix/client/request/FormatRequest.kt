package com.altatix.client.request

/** A file or folder to format in place, or an editor buffer's [text] to format and return. */
data class FormatRequest(
    val path: String = "",
    val folder: Boolean = false,
    val text: String? = null,
    val excluded: List<String> = emptyList(),
)
