/*
 * Maps file extensions and ids to supported languages, each with a display label, an external
 * formatter command name (null for Kotlin), the style options offered and that command's
 * arguments. Lookups scan entries in declaration order and return the first match or null.
 */
package com.altatix.formatter

import java.nio.file.Path

enum class FormatterLanguage(
  val id: String,
  val label: String,
  val extensions: List<String>,
  val tool: String?,
) {
  KOTLIN("kotlin", "Kotlin", listOf("kt", "kts"), null),
  JAVA("java", "Java", listOf("java"), "google-java-format"),
  WEB(
    "web",
    "TypeScript, JavaScript, JSON, CSS, HTML, YAML, Markdown",
    listOf("ts", "tsx", "mts", "cts", "js", "jsx", "mjs", "cjs", "json", "jsonc", "css", "scss", "html", "htm", "vue", "yaml", "yml", "md", "graphql"),
    "prettier",
  ),
  PYTHON("python", "Python", listOf("py", "pyi"), "ruff"),
  GO("go", "Go", listOf("go"), "gofmt"),
  RUST("rust", "Rust", listOf("rs"), "rustfmt"),
  SWIFT("swift", "Swift", listOf("swift"), "swift-format"),
  C("c", "C, C++, Objective-C, C#", listOf("c", "h", "cpp", "cc", "cxx", "hpp", "m", "mm", "cs"), "clang-format");

  /**
   * Built anew on each access; every list ends with "off".
   */
  val options: List<String>
    get() = when (this) {
      KOTLIN -> listOf("kotlinlang", "google", "meta", "off")
      JAVA -> listOf("eclipse", "google-java-format", "off")
      WEB -> listOf("default", "prettier", "biome", "custom", "off")
      else -> listOf("default", "custom", "off")
    }

  /**
   * The when covers every entry without an else, so a new entry needs its own branch here. Web and
   * Python get the file path only as a naming hint beside stdin, and C gets it through
   * --assume-filename.
   */
  fun toolArgs(file: Path): List<String> =
    when (this) {
      KOTLIN -> emptyList()
      JAVA -> listOf("-")
      WEB -> listOf("--stdin-filepath", file.toString())
      PYTHON -> listOf("format", "--stdin-filename", file.toString(), "-")
      GO -> emptyList()
      RUST -> listOf("--emit", "stdout")
      SWIFT -> listOf("format")
      C -> listOf("--assume-filename=$file")
    }

  companion object {
    /**
     * Matching is done on the lowercased input, so "KT" finds KOTLIN.
     */
    fun findByExtension(extension: String): FormatterLanguage? {
      val normalized = extension.lowercase()
      return FormatterLanguage.entries.firstOrNull { normalized in it.extensions }
    }

    fun findByFilePath(filePath: String): FormatterLanguage? {
      // Only the name after the last '/' is used, so "src.d/Makefile" has no dot and gives null,
      // while "a/b.test.TS" gives "TS", which then matches WEB.
      val extension = filePath.substringAfterLast('/').substringAfterLast('.', "").takeIf(String::isNotEmpty)
      return extension?.let { findByExtension(it) }
    }

    /**
     * The id must match exactly, with case preserved.
     */
    fun findById(id: String): FormatterLanguage? =
      FormatterLanguage.entries.firstOrNull { it.id == id }
  }
}
