/*
 * Formats one source file, or every listed file under a folder of the open project, inside a
 * tracked progress task. The root path is resolved once and checked again before each file and
 * before each write, so switching folders mid-run stops with a 409. Each file is read from the
 * file store unless the caller supplies editor text, then formatted with CRLF turned into LF.
 * Changed files are written back with the version that was read; editor text comes back as output
 * instead. Per-file problems become skipped or failed results, while cancellation and coded errors
 * end the whole run.
 */
package app.formatter

import com.altatix.client.request.FormatRequest
import com.altatix.client.response.FileTextResponse
import com.altatix.client.response.FormatFileResult
import com.altatix.client.response.FormatResponse
import com.altatix.formatter.FormatterLanguage
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class SourceFormatService(
  private val rootPathProvider: () -> Path?,
  private val fileListProvider: suspend () -> List<String>,
  private val fileStore: FileStore,
  private val progressTracker: ProgressTracker,
  private val formatter: FileContentLoader,
) {
  suspend fun format(request: FormatRequest): FormatResponse {
    val rootPath = rootPathProvider()?.toAbsolutePath()?.normalize()
      ?: throw CodedFormatterException(409, "Open a folder first.")
    // A blank path means the project root. An unparsable path becomes null and is rejected below.
    val relative = runCatching { Path.of(if (request.path.isBlank()) "." else request.path) }.getOrNull()
    // Rejects absolute paths, paths that climb out through "..", and "lib:" paths. For example,
    // "src/../../x" normalizes to "../x" and fails here.
    if (relative == null || relative.isAbsolute || relative.normalize().startsWith("..") || request.path.startsWith("lib:")) {
      throw CodedFormatterException(400, "Choose a file or folder inside the open project.")
    }
    if (request.folder && request.text != null) throw CodedFormatterException(400, "A folder has no editor buffer.")
    // Joining with "/" makes "./src/" into "src", and the root "." into the empty string, which
    // stands for the whole project.
    val normalized = relative.normalize().joinToString("/").takeUnless { it == "." }.orEmpty()
    val files = if (request.folder) {
      // The trailing slash in the prefix keeps "src" from also matching "srcgen/a.kt".
      fileListProvider().filter { normalized.isEmpty() || it.startsWith("$normalized/") }.distinct().sorted()
    } else {
      if (normalized.isEmpty()) throw CodedFormatterException(400, "Choose a source file.")
      listOf(normalized)
    }
    if (files.size > 5_000) throw CodedFormatterException(413, "Choose a smaller folder (at most 5,000 files per format).")
    val excluded = request.excluded.toSet()
    val progress = progressTracker.begin(Work("source-format", "Code formatting", rootPath.toString(), manifest = request.folder))
    var output: String? = null
    val results = mutableListOf<FormatFileResult>()
    try {
      for (file in files) {
        currentCoroutineContext().ensureActive()
        if (rootPathProvider()?.toAbsolutePath()?.normalize() != rootPath) {
          throw CodedFormatterException(409, "The open folder changed. Formatting stopped.")
        }
        if (file in excluded) {
          results += FormatFileResult(file, "skipped", "Unsaved changes in the editor.")
        } else if (FormatterLanguage.findByFilePath(file) == null) {
          results += FormatFileResult(file, "skipped", "No formatter for this file type.")
        } else {
          try {
            val location = rootPath.resolve(file).toString()
            // The store is read only when no editor text is given, which is why the later buffer!!
            // calls cannot hit null.
            val buffer: FileTextResponse? = if (request.text == null) fileStore.readFile(location) else null
            val source = request.text ?: buffer!!.text
            val updated = formatter.readContent(rootPath, file, source).replace("\r\n", "\n")
            // A non-blank file that formats to blank output throws IllegalArgumentException, which
            // the generic catch below records as "failed".
            require(source.isBlank() || updated.isNotBlank()) { "The formatter returned empty output. The file was not changed." }
            require(updated.length <= 2_000_000) { "The formatted output is too large." }
            if (rootPathProvider()?.toAbsolutePath()?.normalize() != rootPath) {
              throw CodedFormatterException(409, "The open folder changed. Formatting stopped.")
            }
            if (request.text == null) {
              // Writes only on a real change and passes the version seen at read time.
              if (updated != source) fileStore.writeFile(location, updated, buffer!!.version)
            } else {
              output = updated
            }
            results += FormatFileResult(file, if (updated == source) "unchanged" else "formatted")
          } catch (error: CancellationException) {
            throw error
          } catch (error: CodedFormatterException) {
            throw error
          } catch (error: KtfmtMissingException) {
            results += FormatFileResult(file, "skipped", error.message)
          } catch (error: Exception) {
            results += FormatFileResult(file, "failed", error.message?.take(500) ?: "Could not format this file.")
          }
        }
      }
      // Gives, for example, "2 formatted, 1 unchanged, 0 skipped, 1 failed". Any failure marks the
      // progress as failed, but the response is still returned.
      val summary = listOf("formatted", "unchanged", "skipped", "failed").joinToString(", ") { status ->
        "${results.count { it.status == status }} $status"
      }
      if (results.any { it.status == "failed" }) progress.fail(summary) else progress.complete(summary)
      return FormatResponse(results, output)
    } catch (error: CancellationException) {
      progress.cancel()
      throw error
    } catch (error: Exception) {
      progress.fail(FailureMessages.describe(error, "Formatting stopped."))
      throw error
    }
  }
}
