/*
 * Locates a command-line formatter executable and runs it on text, returning what it prints. A
 * caller passes the command, the arguments and the content to format, and the project directory
 * used for the search. The lookup checks the project's node_modules/.bin folders first, then the
 * PATH directories, then a few fixed install directories. The chosen process gets the content on
 * stdin and runs with the project directory as its working directory. The result is its stdout,
 * with limits on time and output size.
 */
package app.formatter

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.await

/** Resolves and runs local external formatters. */
class ExternalFormatter {
    /**
     * Looking up the executable does blocking file checks, so it runs on the IO dispatcher. A
     * failed lookup throws with missingToolMessage and never starts a process.
     */
    suspend fun format(
        path: Path,
        fileName: String,
        content: String,
        command: String,
        initialArgs: List<String>,
        missingToolMessage: String,
    ): String {
        val exe =
            runInterruptible(Dispatchers.IO) { findExecutable(command, path, fileName) }
                ?: throw KtfmtMissingException(missingToolMessage)
        return runFormatter(exe, initialArgs, content, path)
    }

    suspend fun runFormatter(
        exe: Path,
        args: List<String>,
        content: String,
        workDir: Path,
        failureMessage: String? = null,
    ): String {
        val exeName = exe.fileName.toString()
        // On a timeout, withTimeoutOrNull cancels the inner scope and returns null, so the finally
        // block still kills the process before the fallback throws.
        return withContext(Dispatchers.Default) {
            withTimeoutOrNull(30.seconds) {
                coroutineScope {
                    val process =
                        runInterruptible(Dispatchers.IO) {
                            ProcessBuilder(listOf(exe.toString()) + args).directory(workDir.toFile()).start()
                        }
                    try {
                        // stdout, stderr and stdin are handled in parallel so that a full pipe
                        // buffer on one stream cannot stall the process while the others wait.
                        val stdout = async(Dispatchers.IO) { process.inputStream.readOutput() }
                        val stderr = async(Dispatchers.IO) { process.errorStream.readOutput() }
                        val stdin =
                            async(Dispatchers.IO) { process.outputStream.use { it.write(content.toByteArray()) } }
                        val exit = process.onExit().await()
                        stdin.await()
                        val output = stdout.await()
                        val error = stderr.await()
                        // With failureMessage set, the full stderr goes to the log and the thrown
                        // message is only failureMessage.
                        if (exit.exitValue() != 0 && failureMessage != null) {
                            System.err.println("Formatter: $exeName exited ${exit.exitValue()}: ${error.trim()}")
                        }
                        // A nonzero exit throws IllegalArgumentException. Its message is
                        // failureMessage if given, otherwise up to 500 characters of stderr, or a
                        // generic text when stderr is blank.
                        require(exit.exitValue() == 0) {
                            failureMessage ?: error.take(500).ifBlank { "$exeName could not format this file." }
                        }
                        output
                    } finally {
                        // This runs on success, error and cancellation alike. NonCancellable lets
                        // the stream closing finish even while the coroutine is being cancelled.
                        process.destroyForcibly()
                        withContext(NonCancellable + Dispatchers.IO) {
                            process.inputStream.close()
                            process.errorStream.close()
                            process.outputStream.close()
                        }
                    }
                }
            } ?: throw IllegalArgumentException("$exeName did not finish within 30 seconds.")
        }
    }

    /**
     * A name containing a separator is used as it stands and must be an absolute, regular,
     * executable file, otherwise the result is null. A bare name like "ktfmt" is tried in the
     * local node_modules/.bin folders, then in each PATH directory and the fixed directories in
     * order. The first executable match wins.
     */
    fun findExecutable(name: String, dir: Path?, fileName: String = ""): Path? {
        if (name.isBlank()) return null
        if (name.contains('/') || name.contains(File.separatorChar)) {
            return Path.of(name).let {
                if (it.isAbsolute && Files.isRegularFile(it) && Files.isExecutable(it)) it else null
            }
        }
        dir?.let { path -> findLocalExecutable(name, path, fileName)?.let { return it } }
        val home = Path.of(System.getProperty("user.home"))
        val pathDirs = splitPathList(System.getenv("PATH").orEmpty())
        return (
            pathDirs + listOf(
                Path.of("/opt/homebrew/bin"),
                Path.of("/usr/local/bin"),
                home.resolve(".cargo/bin"),
                home.resolve(".local/bin"),
            ))
            .map { it.resolve(name) }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    }

    /**
     * Example with dir=/repo and fileName=src/a.kt: this checks /repo/src/node_modules/.bin/name
     * and then /repo/node_modules/.bin/name. It stops there, because /repo's parent does not start
     * with /repo.
     */
    fun findLocalExecutable(name: String, dir: Path, fileName: String = ""): Path? {
        val leaf = name.ifBlank { return null }
        if ('/' in leaf || File.separatorChar in leaf) return null
        // Walk up from the start directory, never leaving the given root.
        return generateSequence(
            if (fileName.isBlank()) {
                dir
            } else {
                // The search starts at the parent of fileName, treating fileName as a file under dir.
                dir.resolve(
                    fileName,
                ).parent
            },
        ) { it.parent?.takeIf { parent -> parent.startsWith(dir) } }
            .map { it.resolve("node_modules/.bin").resolve(leaf) }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    }

    private fun InputStream.readOutput(): String {
        // Reading one byte past the limit tells exactly 8,000,000 bytes apart from more. The bytes
        // are decoded with the platform default charset.
        val out = readNBytes(8_000_001)
        require(out.size <= 8_000_000) { "The formatter returned too much output." }
        return String(out)
    }

    companion object {
        /** Parses a PATH value into concrete directories, tolerating quoted or malformed entries. */
        fun splitPathList(value: String): List<Path> =
            value
                .split(File.pathSeparatorChar)
                .map { it.trim().removeSurrounding("\"") }
                .filter(String::isNotBlank)
                .mapNotNull { runCatching { Path.of(it) }.getOrNull() }
    }
}
