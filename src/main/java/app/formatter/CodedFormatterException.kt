/*
 * Runtime exception that carries an integer code alongside its message.
 */
package app.formatter

class CodedFormatterException(val code: Int, override val message: String) : RuntimeException(message)
