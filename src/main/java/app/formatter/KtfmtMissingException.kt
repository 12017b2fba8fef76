package app.formatter

/** Thrown when ktfmt is not yet installed. */
class KtfmtMissingException(message: String) : Exception(message)
