/*
 * Builds a per-language report of the formatter tools found on the host, and checks and stores
 * formatter settings. fetchStatus loads the stored settings and resolves the project path from
 * pathProvider. On the IO dispatcher it then walks every FormatterLanguage and assembles tool
 * rows: ktfmt for Kotlin, a built-in Eclipse row for Java, three Web rows from toolStatuses, the
 * language's own tool outside Web, and a custom row when a command is set. saveSettings passes
 * settings through validateSettings, which throws CodedFormatterException with code 400 on the
 * first bad entry. Only then does it persist them and return a fresh fetchStatus.
 */
package app.formatter

import com.altatix.client.request.FormatterSettings
import com.altatix.client.request.LanguageFormat
import com.altatix.client.response.FormatterLanguageStatus
import com.altatix.client.response.FormatterStatus
import com.altatix.client.response.FormatterToolStatus
import com.altatix.formatter.FormatterLanguage
import com.altatix.formatter.web.WebProject
import com.altatix.formatter.web.WebTool
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Reads, validates, and persists formatter settings, and reports what the host can run. */
class FormatterService(
    private val pathProvider: () -> Path?,
    private val settingsStore: SettingsStore,
    private val ktfmtInstaller: KtfmtInstaller,
    private val executableLocator: ExternalFormatter = ExternalFormatter(),
) {
    /** The stored settings and, per language, the tools that can format it and where they were found. */
    suspend fun fetchStatus(): FormatterStatus {
        // Settings are read before the dispatcher switch; only the executable lookups and project
        // detection below run inside runInterruptible, so cancelling the caller can interrupt
        // them.
        val settings = settingsStore.loadSettings()
        // Made absolute and normalized so every lookup and WebProject.detect receives the same
        // form; stays null when no project path is known.
        val path = pathProvider()?.toAbsolutePath()?.normalize()
        return runInterruptible(Dispatchers.IO) {
            FormatterStatus(
                settings = settings,
                languages = FormatterLanguage.entries.map { language ->
                    val format = settings.languages[language.id]
                    // A missing format or a blank command becomes an empty string, which skips the
                    // custom row; "  fmt " becomes "fmt".
                    val custom = format?.command?.trim().orEmpty()

                    val tools = buildList {
                        if (language == FormatterLanguage.KOTLIN) {
                            // The jar path is reported only when isInstalled is true, otherwise
                            // the ktfmt row carries a null path.
                            val jar = ktfmtInstaller.getJarPath().takeIf { ktfmtInstaller.isInstalled() }
                            add(FormatterToolStatus("ktfmt", "kotlinlang", path = jar?.toString()))
                        }
                        if (language == FormatterLanguage.JAVA) {
                            add(
                                FormatterToolStatus(
                                    command = "Eclipse JDT",
                                    formatter = "eclipse",
                                    builtIn = true,
                                ),
                            )
                        }
                        // Web has several tools: the project's own first, then one row each.
                        if (language == FormatterLanguage.WEB) {
                            // The Web rows are added before any custom row, so for Web a custom
                            // command always comes fourth.
                            addAll(toolStatuses(path))
                        }

                        // Outside Web the language's own tool is listed; Java names it, the others call it the
                        // default.
                        val offered = when (language) {
                            // Web is excluded here because toolStatuses already lists its tools.
                            FormatterLanguage.WEB -> null
                            else -> language.tool
                        }
                        // For Java the rows run Eclipse JDT, then the tool under its own name,
                        // then the custom command if one is set.
                        offered?.let { tool ->
                            val name = if (language == FormatterLanguage.JAVA) tool else "default"
                            add(
                                FormatterToolStatus(
                                    command = tool,
                                    formatter = name,
                                    path = executableLocator.findExecutable(tool, path)?.toString(),
                                ),
                            )
                        }

                        // The custom row is listed whenever a command is stored, even if the
                        // chosen formatter is not "custom".
                        if (custom.isNotEmpty()) {
                            add(
                                FormatterToolStatus(
                                    command = custom,
                                    formatter = "custom",
                                    path = executableLocator.findExecutable(custom, path)?.toString(),
                                ),
                            )
                        }
                    }

                    FormatterLanguageStatus(
                        id = language.id,
                        label = language.label,
                        extensions = language.extensions,
                        formatters = language.options,
                        tools = tools,
                    )
                },
            )
        }
    }

    /** Validates [settings], saves them, and reports the result. */
    suspend fun saveSettings(settings: FormatterSettings): FormatterStatus {
        // Validation throws before the store is touched, so a rejected request leaves the saved
        // settings unchanged.
        settingsStore.saveSettings(validateSettings(settings))
        // The status is rebuilt from the store, so it reflects what was saved after trimming and
        // filtering.
        return fetchStatus()
    }

    /**
     * The tool rows for the Web formatters.
     *
     * The tool the project at [path] uses comes first as the default, falling back to Prettier; Prettier and Biome
     * then follow with a row each.
     */
    private fun toolStatuses(path: Path?): List<FormatterToolStatus> {
        val prettier = executableLocator.findExecutable(WebTool.PRETTIER.command, path)?.toString()
        // Biome is only searched for locally under the project, so without a path its row has a
        // null path.
        val biome = path?.let { executableLocator.findLocalExecutable(WebTool.BIOME.command, it) }?.toString()
        // Without a project path, the default row falls back to Prettier.
        val projectTool = path?.let { WebProject.detect(it, "index.ts").tool } ?: WebTool.PRETTIER

        // The default row reuses the path found for the tool it names; when Biome is detected, the
        // first and third rows share one path.
        return listOf(
            FormatterToolStatus(
                command = projectTool.command,
                formatter = "default",
                path = if (projectTool == WebTool.BIOME) biome else prettier,
            ),
            FormatterToolStatus(WebTool.PRETTIER.command, WebTool.PRETTIER.command, path = prettier),
            FormatterToolStatus(WebTool.BIOME.command, WebTool.BIOME.command, path = biome),
        )
    }

    /**
     * Checks the language ids, formatter names, indent sizes, arguments, and commands of [settings], trims each
     * command, and drops the entries that equal the default.
     */
    private fun validateSettings(settings: FormatterSettings): FormatterSettings {
        // Every entry is checked in turn, and the first failure aborts the whole save.
        val languages = settings.languages.mapValues { (id, format) ->
            val language = FormatterLanguage.findById(id) ?: throw CodedFormatterException(
                400,
                "Unknown formatter language: $id.",
            )

            // "default" is accepted for every language even though it is not among the language's
            // options.
            if (format.formatter !in language.options && format.formatter != "default") {
                throw CodedFormatterException(
                    400,
                    "${language.label} has no formatter called ${format.formatter}. " +
                        "Choose one of ${language.options.joinToString()}.",
                )
            }

            // This is the same 1..16 range that EditorConfigMapper accepts for indent sizes.
            if (format.indentSize !in 1..16) throw CodedFormatterException(400, "Indent size is 1 to 16.")

            // Up to 64 arguments are allowed, each at most 4000 characters and free of NUL; a list
            // of 65 is rejected.
            if (format.args.size > 64 || format.args.any { it.length > 4000 || '\u0000' in it }) {
                throw CodedFormatterException(400, "Too many or too long formatter arguments.")
            }

            // Trimming first means a command of only spaces counts as empty and fails the custom
            // check below.
            val command = format.command.trim()

            // Control characters inside the name, such as a tab or newline, survive trimming and
            // are rejected here.
            if (command.any(Char::isISOControl)) {
                throw CodedFormatterException(
                    400,
                    "The formatter's executable name has a character no path can hold.",
                )
            }
            if (format.formatter == "custom" && command.isEmpty()) {
                throw CodedFormatterException(
                    400,
                    "Name the ${language.label} formatter's executable.",
                )
            }

            // A bare name is left to the PATH lookup, but anything containing a separator must be
            // absolute, so "bin/fmt" is rejected.
            if (('/' in command || '\\' in command) && !Path.of(command).isAbsolute) {
                throw CodedFormatterException(
                    400,
                    "Give the formatter's full path, or a name on PATH.",
                )
            }

            format.copy(command = command)
        }
            // Store only what departs from the default.
            .filterValues { it != LanguageFormat() }

        // Every other field of the settings is copied unchanged; only the languages map is
        // replaced.
        return settings.copy(languages = languages)
    }
}
