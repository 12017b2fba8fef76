package com.altatix.formatter.ktfmt

/**
 * A ktfmt formatting style together with optional indent and width overrides.
 *
 * An unset [indent] or [maxWidth] leaves the value to ktfmt.
 */
data class KtfmtStyle(
    /** The ktfmt style name. */
    val style: String,
    /** The `--indent` value to pass ktfmt, or `null` to leave it unset. */
    val indent: Int? = null,
    /** The `--max-width` value to pass ktfmt, or `null` to leave it unset. */
    val maxWidth: Int? = null,
)
