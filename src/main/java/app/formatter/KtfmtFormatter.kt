/*
 * Formats Kotlin source by calling ktfmt entirely through reflection, using whatever class loader
 * the provider returns on each call. It picks one of ktfmt's static preset options by style name
 * and reads the preset's values through getters. It then builds new options with the reflective
 * copy helper, overriding width and indents from the style and turning off unused-import removal.
 * Finally it invokes the static format method. A missing loader raises KtfmtMissingException, and
 * ktfmt's own errors become IllegalArgumentException.
 */
package app.formatter

import com.altatix.formatter.ktfmt.KtfmtStyle
import java.lang.reflect.InvocationTargetException

class KtfmtFormatter(
  private val classLoaderProvider: ClassLoaderProvider,
) {
  /** @throws KtfmtMissingException when ktfmt is not yet installed. */
  fun format(
    style: KtfmtStyle,
    content: String,
  ): String {
    val ktfmtClassLoader =
      classLoaderProvider.provideClassLoader() ?: throw KtfmtMissingException(
        "Kotlin formatting needs ktfmt: install it in Settings › Languages.",
      )

    // ktfmt types are resolved from the provider's loader rather than the app classpath; a JAR
    // lacking any of them makes loadClass throw ClassNotFoundException.
    val formatterClass = ktfmtClassLoader.loadClass("com.facebook.ktfmt.format.Formatter")
    val formattingOptionsClass = ktfmtClassLoader.loadClass("com.facebook.ktfmt.format.FormattingOptions")
    val trailingCommaStrategyClass =
      ktfmtClassLoader.loadClass("com.facebook.ktfmt.format.TrailingCommaManagementStrategy")

    // Start from ktfmt's built-in preset for the chosen style.
    val baseOptionsFieldName =
      when (style.style) {
        "google" -> "GOOGLE_FORMAT"
        "meta" -> "META_FORMAT"
        else -> "KOTLINLANG_FORMAT"
      }
    // The preset is a static field, so it is read with a null receiver; any unrecognised style
    // name falls back to the kotlinlang preset.
    val baseOptions = formatterClass.getField(baseOptionsFieldName).get(null)

    // Apply the style overrides through the options' reflective `copy(...)`.
    val baseBlockIndent = baseOptions.callGetter(formattingOptionsClass, "getBlockIndent") as Int
    val baseContinuationIndent = baseOptions.callGetter(formattingOptionsClass, "getContinuationIndent") as Int
    // Each field of the preset is kept unless the style overrides it; for example, a preset with
    // block indent 2 and continuation 4, given style indent 4, yields continuation 4 * 4 / 2 = 8,
    // using integer division.
    val overridden =
      baseOptions.copy(
        optionsClass = formattingOptionsClass,
        trailingCommaStrategyClass = trailingCommaStrategyClass,
        maxWidth = style.maxWidth ?: baseOptions.callGetter(formattingOptionsClass, "getMaxWidth"),
        blockIndent = style.indent ?: baseBlockIndent,
        continuationIndent =
          // Scale continuation indent proportionally when the user overrides block indent.
          style.indent?.let { it * baseContinuationIndent / baseBlockIndent } ?: baseContinuationIndent,
        manageTrailingCommas = baseOptions.callGetter(formattingOptionsClass, "getTrailingCommaManagementStrategy"),
        removeUnusedImports = false,
        preserveLambdaBreaks = baseOptions.callGetter(formattingOptionsClass, "getPreserveLambdaBreaks"),
        debuggingPrintOpsAfterFormatting =
          baseOptions.callGetter(formattingOptionsClass, "getDebuggingPrintOpsAfterFormatting"),
      )

    // Call `Formatter.format(options, content)` reflectively. Errors from ktfmt arrive
    // wrapped in `InvocationTargetException`; unwrap them to report the cause's message.
    return try {
      // Only InvocationTargetException is caught, so reflection failures such as
      // NoSuchMethodException propagate unchanged.
      val formatMethod =
        formatterClass.getMethod("format", formattingOptionsClass, String::class.java)
      formatMethod.invoke(null, overridden, content) as String
    } catch (e: InvocationTargetException) {
      // Only the cause's message is kept; the fixed text is used when that message is null.
      throw IllegalArgumentException(
        e.targetException.message ?: "Kotlin syntax could not be formatted. Fix syntax errors and try again.",
      )
    }
  }
}

/**
 * Invokes a public no-argument method by name on the receiver, resolved against the given class.
 */
private fun Any.callGetter(optionsClass: Class<*>, name: String): Any = optionsClass.getMethod(name).invoke(this)

/**
 * Reflective `FormattingOptions.copy(...)` call with its seven parameters passed positionally.
 */
private fun Any.copy(
  optionsClass: Class<*>,
  trailingCommaStrategyClass: Class<*>,
  maxWidth: Any,
  blockIndent: Int,
  continuationIndent: Int,
  manageTrailingCommas: Any,
  removeUnusedImports: Boolean,
  preserveLambdaBreaks: Any,
  debuggingPrintOpsAfterFormatting: Any,
): Any? {
  // The parameter types must match copy's signature exactly: three ints, the strategy type, then
  // three booleans, or getMethod throws NoSuchMethodException.
  val copyMethod =
    optionsClass.getMethod(
      "copy",
      Int::class.javaPrimitiveType,
      Int::class.javaPrimitiveType,
      Int::class.javaPrimitiveType,
      trailingCommaStrategyClass,
      Boolean::class.javaPrimitiveType,
      Boolean::class.javaPrimitiveType,
      Boolean::class.javaPrimitiveType,
    )
  // Arguments go in the same positional order as the looked-up types; the Any-typed values must be
  // Int or Boolean instances at runtime, or invoke rejects them.
  return copyMethod.invoke(
    this,
    maxWidth,
    blockIndent,
    continuationIndent,
    manageTrailingCommas,
    removeUnusedImports,
    preserveLambdaBreaks,
    debuggingPrintOpsAfterFormatting,
  )
}
