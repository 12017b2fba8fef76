package app.formatter

/** The text shown for a failure. */
object FailureMessages {
    /** The error's own message, at most 500 characters, or [fallback] when it has none. */
    fun describe(error: Throwable, fallback: String): String = error.message?.take(500) ?: fallback
}
