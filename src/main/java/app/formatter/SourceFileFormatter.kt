/*
 * Formats one file's text per call, and a single-permit semaphore makes concurrent callers wait
 * their turn. readContent checks the size and resolves the language from the file name. It then
 * reads user settings and takes the saved formatter choice, or the language's first option when
 * that choice is not listed. Kotlin goes to ktfmt and Java with "eclipse" goes to the Eclipse
 * formatter, both on the Default dispatcher and optionally shaped by .editorconfig. Custom
 * commands, web languages and the remaining tools go through the external runner, and the
 * unavailable cases shown here throw instead of returning the input.
 */
package app.formatter

import com.altatix.client.request.FormatterSettings
import com.altatix.client.request.LanguageFormat
import com.altatix.formatter.EditorConfigStyle
import com.altatix.formatter.FormatterLanguage
import com.altatix.formatter.ktfmt.KtfmtStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.eclipse.jdt.core.ToolFactory
import org.eclipse.jdt.core.formatter.CodeFormatter
import org.eclipse.jface.text.Document
import java.nio.file.Path
import java.util.Locale

/**
 * Formats source files one at a time.
 *
 * This service chooses between ktfmt, the Eclipse Java formatter, web, custom and external tool
 * formatters, optionally reads `.editorconfig` files for formatting parameters, and runs external tools.
 *
 * @property ktfmtFormatter The ktfmt formatter for Kotlin
 * @property settingsProvider Supplies user formatting settings
 * @property toolRunner Executes external formatter tools
 */
public class SourceFileFormatter(
  private val ktfmtFormatter: KtfmtFormatter,
  private val settingsProvider: suspend () -> FormatterSettings,
  private val toolRunner: ExternalFormatter,
) : FileContentLoader {
  /**
   * With one permit, only one format runs at a time on this instance, and the permit is held while
   * awaiting settings and external tools.
   */
  private val lock = Semaphore(1)

  /**
   * Supplies a new ExternalFormatter, so the web formatter and the tool paths share that default
   * runner.
   */
  public constructor(
    ktfmtFormatter: KtfmtFormatter,
    settingsProvider: suspend () -> FormatterSettings,
  ) : this(ktfmtFormatter, settingsProvider, ExternalFormatter())

  // Delegates web formatting to specialized formatter
  private val webFormatter = WebFormatter(toolRunner)

  /**
   * Formats the provided content for the given file path.
   * Returns formatted content or throws an exception if formatting is unavailable.
   */
  public override suspend fun readContent(path: Path, fileName: String, content: String): String {
    return lock.withPermit {
      // Runs inside the permit, and oversized content throws IllegalArgumentException before any
      // settings are read.
      require(content.length <= 2_000_000) { "This file is too large to format (limit: 2 million characters)." }
      // Feeds only the error messages: "src/Main.KT" gives "kt", and "Makefile" gives "" because
      // substringAfterLast returns the given default when there is no dot.
      val extension =
        fileName.substringAfterLast('/')
          .substringAfterLast('.', "")
          .lowercase(Locale.ROOT)
      val language =
        FormatterLanguage.findByFilePath(fileName)
          ?: throw KtfmtMissingException(
            if (extension.isEmpty()) {
              "No source formatter is available for files without an extension."
            } else {
              "No source formatter is available for .$extension files."
            },
          )
      val settings = settingsProvider()
      // A language with no saved entry uses the LanguageFormat defaults.
      val settingsFormat = settings.languages[language.id] ?: LanguageFormat()
      val selectedOption = settingsFormat.formatter
      // A saved choice not in language.options falls back to the first option; first() throws if
      // options is empty.
      val formatter =
        if (selectedOption in language.options) {
          selectedOption
        } else {
          language.options.first()
        }
      // Throws only when "off" survives the fallback, meaning it is a listed option.
      if (formatter == "off") {
        throw KtfmtMissingException("${language.label} formatting is off in Settings › Formatter.")
      }

      // Resolved once for "{file}" substitution in custom commands and for tool arguments.
      val file = path.resolve(fileName)

      // Routes Kotlin and Java formatting to dedicated handlers
      if (language == FormatterLanguage.KOTLIN) {
        // Every Kotlin choice other than "off" reaches ktfmt, and the choice together with the
        // editorconfig style picks the KtfmtStyle.
        val style =
          EditorConfigMapper.toKtfmtStyle(
            formatter,
            loadEditorConfig(settings, path, fileName),
          )
        // runInterruptible moves the blocking format off the caller's dispatcher and lets
        // coroutine cancellation interrupt the thread.
        return runInterruptible(Dispatchers.Default) {
          formatKtfmt(style, content)
        }
      }

      // Java with any other formatter choice falls through to the custom or tool paths below.
      if (language == FormatterLanguage.JAVA && formatter == "eclipse") {
        val options =
          EditorConfigMapper.toEclipseOptions(
            settingsFormat,
            loadEditorConfig(settings, path, fileName),
          )
        return runInterruptible(Dispatchers.Default) {
          formatJava(options, content)
        }
      }

      // Handles custom user-provided formatter commands
      if (formatter == "custom") {
        // A blank command is rejected before trimming, while an empty argument list is accepted.
        require(settingsFormat.command.isNotBlank()) {
          "Set the custom ${language.label} formatter in Settings › Formatter."
        }
        val command = settingsFormat.command.trim()
        // Replaces every "{file}" in each argument, so "--path={file}" becomes "--path=" followed
        // by the resolved path.
        val args = settingsFormat.args.map { it.replace("{file}", file.toString()) }
        return toolRunner.format(
          path = path,
          fileName = fileName,
          content = content,
          command = command,
          initialArgs = args,
          missingToolMessage = "The custom ${language.label} formatter ${settingsFormat.command.trim()} was not found. Check Settings › Formatter. Nothing was changed.",
        )
      }

      // Delegates web languages to the web formatter
      if (language == FormatterLanguage.WEB) {
        // The chosen option goes to the web formatter, so web languages never reach language.tool
        // in this method.
        return webFormatter.format(path, fileName, content, formatter)
      }

      // Executes external CLI tools for other languages
      val tool = language.tool
        ?: throw KtfmtMissingException("No source formatter is available for .$extension files.")
      val toolArguments = language.toolArgs(file)
      return toolRunner.format(
        path = path,
        fileName = fileName,
        content = content,
        command = tool,
        initialArgs = toolArguments,
        missingToolMessage = "Install $tool locally to format .$extension files. Nothing was installed or changed.",
      )
    }
  }

  private suspend fun loadEditorConfig(
    settings: FormatterSettings,
    path: Path,
    fileName: String,
  ): EditorConfigStyle =
    if (settings.editorConfig) {
      // The file read runs on the IO dispatcher, and disabled editorconfig support skips disk
      // access entirely.
      runInterruptible(Dispatchers.IO) { readEditorConfig(path, fileName) }
    } else {
      EditorConfigStyle.NONE
    }

  private fun formatKtfmt(
    style: KtfmtStyle,
    content: String,
  ): String = ktfmtFormatter.format(style, content)

  private fun formatJava(
    options: Map<String, String>,
    content: String,
  ): String {
    // Formats the whole text, offset 0 to its length, as a compilation unit including comments, at
    // indent 0 with "\n" line separators; a null edit means the source could not be formatted.
    val edit =
      ToolFactory.createCodeFormatter(options).format(
        CodeFormatter.K_COMPILATION_UNIT or CodeFormatter.F_INCLUDE_COMMENTS,
        content,
        0,
        content.length,
        0,
        "\n",
      ) ?: throw IllegalArgumentException("Java syntax could not be formatted. Fix syntax errors and try again.")
    // Applies the returned TextEdit to a JFace Document that wraps the original text, then returns
    // the edited text.
    return Document(content).also(edit::apply).get()
  }

  private fun readEditorConfig(
    path: Path,
    fileName: String,
  ): EditorConfigStyle = EditorConfigStyle.loadFromEditorConfig(path, fileName)
}
