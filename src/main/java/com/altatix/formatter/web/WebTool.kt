package com.altatix.formatter.web

/** The formatter that should handle one web file. */
enum class WebTool(val command: String, val label: String) {
    /**
     * Declaration order carries no meaning; pickTool chooses between entries explicitly.
     */
    PRETTIER("prettier", "Prettier"),
    BIOME("biome", "Biome"),
}
