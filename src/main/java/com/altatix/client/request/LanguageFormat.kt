package com.altatix.client.request

/** One language's formatter choice; `LanguageFormat()` is the default entry. */
data class LanguageFormat(
    val formatter: String = "default",
    val command: String = "",
    val args: List<String> = emptyList(),
    val indentSize: Int = 4,
    val tabs: Boolean = false,
)
