/*
 * Each test runs the service over HTTP with fresh folders and checks the rules and error paths the
 * everyday jobs depend on. Those are settings validation limits, project path checks, how the web
 * tool is picked from config files, editorconfig precedence, ktfmt checksum checks, and failures
 * of single files within a folder. Shell scripts act as external tools whose output shows how they
 * were called.
 */
package app.formatter

import com.altatix.formatter.ktfmt.KtfmtRelease
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {
    @TempDir lateinit var project: Path
    @TempDir lateinit var data: Path

    @Test
    fun `settings that break a rule answer 400 and leave the stored settings as they were`() {
        Service(project, data).use { service ->
            service.settings(mapOf("go" to mapOf("formatter" to "off")))
            // Each entry breaks one rule: an unknown language, a formatter Kotlin does not offer,
            // indents of 0 and 17, 65 args, a 4001-character arg, a NUL in an arg, a control
            // character in a command, a blank custom command, and "bin/ruff", which is refused
            // although bare "ruff" and "/usr/bin/ruff" are accepted.
            val invalid = listOf(
                "klingon" to emptyMap(),
                "kotlin" to mapOf("formatter" to "prettier"),
                "java" to mapOf("indentSize" to 0),
                "java" to mapOf("indentSize" to 17),
                "python" to mapOf("args" to List(65) { "-q" }),
                "python" to mapOf("args" to listOf("x".repeat(4001))),
                "python" to mapOf("args" to listOf("a\u0000b")),
                "python" to mapOf("command" to "ru\u0007ff"),
                "python" to mapOf("formatter" to "custom", "command" to "  "),
                "python" to mapOf("command" to "bin/ruff"),
            )
            for ((id, format) in invalid) {
                // Entries are sent one at a time, so each rejection is checked on its own.
                assertEquals(400, service.settings(mapOf(id to format)).first, "$id $format")
            }
            val stored = service.call("GET", "/api/formatter").second["settings"]["languages"]
            assertEquals("{\"go\":{\"formatter\":\"off\",\"command\":\"\",\"args\":[],\"indentSize\":4,\"tabs\":false}}", stored.toString())

            // Values right at the limits (indents 1 and 16, 64 args of 4000 characters, an
            // absolute command) are accepted together.
            val edges = mapOf(
                "kotlin" to mapOf("formatter" to "default", "indentSize" to 16),
                "java" to mapOf("indentSize" to 1),
                "python" to mapOf("command" to "/usr/bin/ruff", "args" to List(64) { "x".repeat(4000) }),
            )
            assertEquals(200, service.settings(edges).first)
        }
    }

    @Test
    fun `formatting refuses what lies outside the open project`() {
        Service(null, data).use { service ->
            val (status, reply) = service.call("POST", "/api/format", mapOf("path" to "A.java"))
            // With no folder open, formatting answers 409.
            assertEquals(409 to "Open a folder first.", status to reply["error"].asString())
        }
        Service(project, data).use { service ->
            for (path in listOf("../A.java", "/etc/hosts", "lib:kotlin/A.kt")) {
                assertEquals(400, service.call("POST", "/api/format", mapOf("path" to path)).first, path)
            }
            // An empty folder path that also carries buffer text answers 400, as does the
            // truncated JSON after it.
            assertEquals(400, service.call("POST", "/api/format", mapOf("path" to "", "folder" to true, "text" to "")).first)
            assertEquals(400, service.call("POST", "/api/format", "{\"path\": ").first)
            // 5,001 files in the root make a whole-project format answer 413.
            repeat(5_001) { Files.createFile(project.resolve("f$it.txt")) }
            assertEquals(413, service.call("POST", "/api/format", mapOf("path" to "", "folder" to true)).first)
        }
    }

    @Test
    fun `the web tool comes from the nearest folder's config files, or from the settings`() {
        // This Prettier prints only its name; Biome prints its arguments and working folder.
        script(project.resolve("node_modules/.bin/prettier"), "cat > /dev/null; echo prettier")
        val biome = script(project.resolve("node_modules/.bin/biome"), "cat > /dev/null; echo \"biome \$* in \$(pwd)\"")
        write(project.resolve("biome.json"), "{}")
        // This config turns off Biome's JavaScript formatting for files under off.
        write(project.resolve("off/biome.json"), """{"javascript": {"formatter": {"enabled": false}}}""")
        write(project.resolve("both/biome.jsonc"), "{}")
        write(project.resolve("both/.prettierrc"), "{}")
        write(project.resolve("pkg/package.json"), """{"prettier": {}}""")
        Service(project, data).use { service ->
            // The tool's output, or the message of a skipped file.
            fun tool(path: String) = service.format("path" to path, "text" to "x").let { reply ->
                reply["files"][0]["message"].takeUnless { it.isNull } ?: reply["text"]
            }.asString()
            // The nearest config is the root's biome.json, so Biome runs in the project folder.
            assertEquals("biome format --colors=off --stdin-file-path=$project/src/a.ts in $project\n", tool("src/a.ts"))
            assertEquals("prettier\n", tool("off/a.ts"))
            // CSS under off still goes to Biome, run in off, the folder holding the nearest
            // config.
            assertEquals("biome format --colors=off --stdin-file-path=$project/off/a.css in $project/off\n", tool("off/a.css"))
            // A folder with both Biome and Prettier configs, or a package.json with a prettier
            // key, gets Prettier, and so does Markdown.
            assertEquals("prettier\n", tool("both/a.ts"))
            assertEquals("prettier\n", tool("pkg/a.ts"))
            assertEquals("prettier\n", tool("src/a.md"))
            // An explicit Prettier setting overrides the Biome config.
            service.settings(mapOf("web" to mapOf("formatter" to "prettier")))
            assertEquals("prettier\n", tool("src/a.ts"))
            service.settings(mapOf("web" to mapOf("formatter" to "default")))
            Files.delete(biome)
            // With the default setting and Biome's script gone, the file is skipped with a message
            // asking to install Biome.
            assertTrue(tool("src/a.ts").startsWith("This project formats with Biome, which is not installed yet."))
        }
    }

    @Test
    fun `editorconfig indent reaches ktfmt and Eclipse over the settings, unless the settings turn it off`() {
        // The editorconfig asks for three-space indents.
        write(project.resolve(".editorconfig"), "root = true\n[*]\nindent_style = space\nindent_size = 3\n")
        withRepository { repository ->
            Service(project, data, repository).use { service ->
                service.call("POST", "/api/formatter/ktfmt")
                fun format(path: String, text: String) = service.format("path" to path, "text" to text)["text"].asString()
                service.settings(mapOf("java" to mapOf("tabs" to true)))
                // The three spaces override both ktfmt's four and Java's tab setting.
                assertEquals("class A {\n   fun f() = 1\n}\n", format("A.kt", "class A { fun f() = 1 }"))
                assertEquals("class B {\n   int x;\n}", format("B.java", "class B{int x;}"))
                // With editorconfig off, ktfmt falls back to four spaces and Eclipse to tabs.
                service.settings(mapOf("java" to mapOf("tabs" to true)), editorConfig = false)
                assertEquals("class A {\n    fun f() = 1\n}\n", format("A.kt", "class A { fun f() = 1 }"))
                assertEquals("class B {\n\tint x;\n}", format("B.java", "class B{int x;}"))
            }
        }
    }

    @Test
    fun `a ktfmt download whose checksum differs is not kept`(@TempDir repositoryFolder: Path) {
        val release = KtfmtRelease.load()
        // Bytes that are not ktfmt at the release's path make the checksum fail.
        write(repositoryFolder.resolve(release.path), "not ktfmt")
        withRepository(repositoryFolder) { repository ->
            Service(project, data, repository).use { service ->
                val (status, reply) = service.call("POST", "/api/formatter/ktfmt")
                assertEquals(503, status)
                assertTrue("checksum differs" in reply["error"].asString())
                // After the failed check, the status has no jar path and the version folder is
                // left empty.
                assertTrue(service.call("GET", "/api/formatter").second["languages"][0]["tools"][0]["path"].isNull)
                assertEquals(0, Files.list(data.resolve("ktfmt/${release.version}")).use { it.count() })
            }
        }
    }

    @Test
    fun `a file that fails leaves the rest of the folder to go on`(@TempDir tools: Path) {
        // Branches on the file path given through {file}: bad exits 3 with an error, empty prints
        // nothing, race edits the file while formatting, slow sleeps, and any other file is
        // uppercased.
        val tool = script(
            tools.resolve("fmt"),
            """
            case "${'$'}1" in
              *bad.py) cat > /dev/null; echo "bad.py: syntax error" >&2; exit 3 ;;
              *empty.py) cat > /dev/null ;;
              *race.py) echo "# edited" >> "${'$'}1"; tr a-z A-Z ;;
              *slow.py) exec sleep 60 ;;
              *) tr a-z A-Z ;;
            esac
            """.trimIndent(),
        )
        for (name in listOf("bad", "empty", "ok", "race", "slow")) write(project.resolve("$name.py"), "x = 1\n")
        // One character over the two-million limit.
        write(project.resolve("big.py"), "x".repeat(2_000_001))
        Service(project, data).use { service ->
            service.settings(mapOf("python" to mapOf("formatter" to "custom", "command" to "$tool", "args" to listOf("{file}"))))
            val results = service.format("path" to "", "folder" to true)["files"].values().map {
                "${it["path"].asString()} ${it["status"].asString()} ${it["message"].asString()}".trim()
            }
            // Each failure carries its own reason, slow.py is cut off after 30 seconds, and ok.py
            // is still formatted.
            assertEquals(
                listOf(
                    "bad.py failed bad.py: syntax error",
                    "big.py failed This file is too large to format (limit: 2 million characters).",
                    "empty.py failed The formatter returned empty output. The file was not changed.",
                    "ok.py formatted",
                    "race.py failed The file changed on disk while it was being formatted, so it was not overwritten.",
                    "slow.py failed fmt did not finish within 30 seconds.",
                ),
                results,
            )
        }
        assertEquals("X = 1\n", Files.readString(project.resolve("ok.py")))
        // race.py keeps the tool's edit because the version check refused the write; empty.py
        // keeps its original text.
        assertEquals("x = 1\n# edited\n", Files.readString(project.resolve("race.py")))
        assertEquals("x = 1\n", Files.readString(project.resolve("empty.py")))
    }
}
