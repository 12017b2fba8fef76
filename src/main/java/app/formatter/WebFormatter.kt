package app.formatter

import com.altatix.formatter.FormatterLanguage
import com.altatix.formatter.web.WebProject
import com.altatix.formatter.web.WebTool
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The web formatter. Picks Biome or Prettier for a file, resolves Biome's local
 * executable from the project, and returns the formatted result as text.
 */
class WebFormatter(private val runner: ExternalFormatter) {

    /**
     * @param command the formatter command to use, or null to detect the tool from
     *   the project.
     */
    suspend fun format(projectRoot: Path, filePath: String, fileContent: String, command: String?): String {
        // Used only in Prettier's not-found message.
        val extension = BiomeConfigSupport.getFileExtension(filePath)
        // Detection runs even when a command is given, because Biome's working folder comes from
        // it. It runs on the IO dispatcher, and cancelling the call interrupts it.
        val project = runInterruptible(Dispatchers.IO) { loadProject(projectRoot, filePath) }
        // The given command wins when set. Otherwise the project detection settles it.
        // A file Biome does not support is formatted with Prettier.
        val tool = when {
            // This check comes before the command ones, so a file Biome does not support goes to
            // Prettier even when Biome was asked for.
            !BiomeConfigSupport.isSupportedFile(filePath) -> WebTool.PRETTIER
            command == WebTool.PRETTIER.command -> WebTool.PRETTIER
            command == WebTool.BIOME.command -> WebTool.BIOME
            else -> project.tool
        }

        val file = projectRoot.resolve(filePath)
        if (tool == WebTool.PRETTIER) {
            val args = FormatterLanguage.WEB.toolArgs(file)
            val notFound =
                "Install prettier locally to format .$extension files. Nothing was installed or changed."
            return runner.format(projectRoot, filePath, fileContent, WebTool.PRETTIER.command, args, notFound)
        }

        // A missing Biome fails here rather than falling back to Prettier. The message depends on
        // whether Biome was asked for or detected.
        val biome =
            runInterruptible(Dispatchers.IO) { findBiome(projectRoot, filePath) }
                ?: throw KtfmtMissingException(
                    if (command == WebTool.BIOME.command) {
                        "Biome is not installed in this project. Add @biomejs/biome to its packages to format with it. Nothing was installed or changed."
                    } else {
                        "This project formats with Biome, which is not installed yet. Install the project's packages to format with it. Nothing was installed or changed."
                    }
                )
        val args = BiomeConfigSupport.buildFormatArgs(file)
        // Biome runs from the folder detection found for it, else the project root.
        val cwd = project.biomeFolder ?: projectRoot
        return runner.runFormatter(
            biome, args, fileContent, cwd,
            "Biome could not format this file. Check it for syntax errors, and the project's Biome configuration. Nothing was changed."
        )
    }

    private fun loadProject(projectRoot: Path, filePath: String): WebProject =
        WebProject.detect(projectRoot, filePath)

    private fun findBiome(projectRoot: Path, filePath: String): Path? =
        runner.findLocalExecutable(WebTool.BIOME.command, projectRoot, filePath)
}
