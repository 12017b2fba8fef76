/*
 * One language's extensions, formatter options and tools in the status.
 */
package com.altatix.client.response

data class FormatterLanguageStatus(
    val id: String,
    val label: String,
    val extensions: List<String>,
    val formatters: List<String>,
    val tools: List<FormatterToolStatus>,
)
