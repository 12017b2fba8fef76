package com.altatix.client.request

/** The user's formatter settings, keyed by language id. */
data class FormatterSettings(
    val languages: Map<String, LanguageFormat> = emptyMap(),
    val editorConfig: Boolean = true,
)
