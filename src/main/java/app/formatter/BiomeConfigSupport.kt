package app.formatter

import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import java.nio.file.Path

/**
 * Which biome formatter config files a project can have, which file types
 * biome is asked to format, and deciding whether the config leaves the
 * formatter off for a file type.
 */
object BiomeConfigSupport {
    /**
     * The names a biome config file can have.
     */
    val biomeConfigNames: List<String> =
        listOf(
            "biome.json",
            "biome.jsonc",
            ".biome.json",
            ".biome.jsonc",
        )

    /**
     * The file extensions biome is asked to format.
     */
    private val supportedExtensions: Set<String> =
        setOf(
            "js",
            "jsx",
            "mjs",
            "cjs",
            "ts",
            "tsx",
            "mts",
            "cts",
            "json",
            "jsonc",
            "css",
        )

    // Biome's config may carry comments and trailing commas, so the reader
    // accepts both; only the `formatter.enabled` flags are read.
    private val jsonMapper: JsonMapper =
        JsonMapper.builder()
            .enable(
                JsonReadFeature.ALLOW_JAVA_COMMENTS,
                JsonReadFeature.ALLOW_TRAILING_COMMA,
            )
            .build()

    fun isSupportedFile(fileName: String): Boolean =
        getFileExtension(fileName) in supportedExtensions

    /**
     * Arguments for formatting one file read from stdin; the args carry its
     * path.
     */
    fun buildFormatArgs(filePath: Path): List<String> =
        listOf(
            "format",
            "--colors=off",
            "--stdin-file-path=$filePath",
        )

    /**
     * Whether the biome config leaves the formatter on for this file type.
     * The top level flag and the language specific one are both checked.
     * Anything that does not parse into a JSON object counts as enabled.
     */
    fun isFormatterEnabled(
        configJson: String,
        fileType: String,
    ): Boolean {
        // Comments and trailing commas parse, and any parse failure is swallowed here.
        val root = runCatching { jsonMapper.readTree(configJson) }.getOrNull()
        if (root == null || !root.isObject) return true

        // Every other type, including ts, jsx, mjs and cts, uses the javascript section.
        val languageKey =
            when (fileType.lowercase()) {
                "css" -> "css"
                "json", "jsonc" -> "json"
                else -> "javascript"
            }

        // An absent language section is null and counts as not disabled, while either flag set to
        // false turns formatting off.
        return !isFormatterDisabled(root) && !isFormatterDisabled(root[languageKey])
    }

    /**
     * Extensions are lowercased, so "src/a.b/File.TS" gives "ts", "Makefile" gives "" and
     * ".babelrc" gives "babelrc". Only '/' separates directories.
     */
    fun getFileExtension(path: String): String =
        path
            .substringAfterLast('/')
            .substringAfterLast('.', "")
            .lowercase()

    private fun isFormatterDisabled(section: JsonNode?): Boolean {
        // Only a JSON boolean false disables, so "false" as a string or 0 leaves the formatter on.
        val enabled = section?.get("formatter")?.get("enabled") ?: return false
        return enabled.isBoolean && !enabled.asBoolean()
    }
}
