package com.altatix.client.response

/** One tool that can format a language, and where it was found. */
data class FormatterToolStatus(
    val command: String,
    val formatter: String,
    val path: String? = null,
    val builtIn: Boolean = false,
)
