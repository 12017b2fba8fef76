/*
 * Stored settings together with each language's status, as one reply.
 */
package com.altatix.client.response

import com.altatix.client.request.FormatterSettings

data class FormatterStatus(
    val settings: FormatterSettings,
    val languages: List<FormatterLanguageStatus>,
)
