package app.formatter

/** Thrown when no formatter can run for a file, such as ktfmt not yet installed; the file is skipped. */
class KtfmtMissingException(message: String) : Exception(message)
