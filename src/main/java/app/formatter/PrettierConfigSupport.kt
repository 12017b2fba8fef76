package app.formatter

import tools.jackson.databind.json.JsonMapper

/**
 * The prettier config files a project can define, and whether a JSON
 * document carries a top level "prettier" key.
 */
object PrettierConfigSupport {
    /**
     * The names a prettier config file can have.
     */
    val prettierConfigNames: List<String> =
        listOf(
            ".prettierrc",
            ".prettierrc.json",
            ".prettierrc.yaml",
            ".prettierrc.yml",
            ".prettierrc.json5",
            ".prettierrc.js",
            ".prettierrc.cjs",
            ".prettierrc.mjs",
            ".prettierrc.ts",
            ".prettierrc.cts",
            ".prettierrc.mts",
            ".prettierrc.toml",
            "prettier.config.js",
            "prettier.config.cjs",
            "prettier.config.mjs",
            "prettier.config.ts",
            "prettier.config.cts",
            "prettier.config.mts",
        )

    /**
     * This mapper has default features, so JSON with comments or trailing commas fails to parse
     * and counts as having no key.
     */
    private val jsonMapper: JsonMapper = JsonMapper.builder().build()

    /**
     * Whether the JSON text is an object with a top level "prettier" key.
     * Anything that does not parse into a JSON object counts as no such key.
     */
    fun hasPrettierConfig(configJson: String): Boolean {
        val root = runCatching { jsonMapper.readTree(configJson) }.getOrNull()
        if (root == null || !root.isObject) return false
        // An explicit "prettier": null still counts as present, because has checks only for the
        // key.
        return root.has("prettier")
    }
}
