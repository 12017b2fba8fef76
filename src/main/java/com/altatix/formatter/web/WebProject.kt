package com.altatix.formatter.web

import app.formatter.BiomeConfigSupport
import app.formatter.PrettierConfigSupport
import java.nio.file.Files
import java.nio.file.Path

/** The web-formatter decision for one file under a trusted project root. */
data class WebProject(
    val tool: WebTool,
    /** The nearest folder holding a Biome config, if any. */
    val biomeFolder: Path?,
) {
    companion object {
        /**
         * The tool for the nearest folder that declares one: Biome only when it is named by config
         * and its formatter is enabled, otherwise Prettier. A folder with no signals at all leaves
         * Prettier as the choice.
         */
        fun pickTool(folders: List<ConfigFolder>): WebTool {
            // Only the nearest folder with any signal decides; farther folders never override it.
            val folder = folders.firstOrNull { it.prettier || it.biome != null } ?: return WebTool.PRETTIER
            // A folder with both configs, or a disabled Biome formatter, picks Prettier.
            return if (folder.biome == true && !folder.prettier) WebTool.BIOME else WebTool.PRETTIER
        }

        /**
         * @param root the trusted project root — the walk never ascends above it. A nested package
         *   resolves a nearer config before the root's shared one.
         */
        fun detect(root: Path, fileName: String): WebProject {
            val extension = BiomeConfigSupport.getFileExtension(fileName)
            val supported = BiomeConfigSupport.isSupportedFile(fileName)
            // fileName may include subfolders; the walk starts at the file's own folder.
            val start = root.resolve(fileName).parent ?: root
            // Walk from the file's folder upward, stopping before anything outside the root.
            val chain = generateSequence(start) { it.parent?.takeIf { parent -> parent.startsWith(root) } }
                .takeWhile { it.startsWith(root) }
                .toList()
            var biomeFolder: Path? = null
            val folders = chain.map { folder ->
                val biome = BiomeConfigSupport.biomeConfigNames
                    .map { folder.resolve(it) }.firstOrNull { Files.isRegularFile(it) }
                // Only the nearest Biome-config folder is kept, even when its formatter is
                // disabled.
                if (biome != null && biomeFolder == null) biomeFolder = folder
                val manifest = folder.resolve("package.json")
                val prettier = PrettierConfigSupport.prettierConfigNames
                    .any { Files.isRegularFile(folder.resolve(it)) } ||
                    (Files.isRegularFile(manifest) &&
                        PrettierConfigSupport.hasPrettierConfig(
                            runCatching { Files.readString(manifest) }.getOrDefault("")
                        ))
                // biome stays null without a config; it is false for unsupported files or a
                // disabled formatter, and an unreadable config counts as empty.
                ConfigFolder(prettier, biome?.let { supported && BiomeConfigSupport.isFormatterEnabled(runCatching { Files.readString(it) }.getOrDefault(""), extension) })
            }
            return WebProject(pickTool(folders), biomeFolder)
        }
    }
}
