package com.altatix.client.response

/** Each file's outcome, and the formatted [text] of an editor buffer. */
data class FormatResponse(
    val files: List<FormatFileResult>,
    val text: String?,
)
