/*
 * Builds every formatter part once over the settings file and ktfmt cache in the data folder, and
 * serves them as JSON over HTTP on the loopback address. Each request runs on a pooled thread
 * through respond, which blocks on the suspend route and turns its result into a 200 reply. A
 * CodedFormatterException keeps its own status, and any other exception becomes a 500 carrying the
 * message from FailureMessages. Both services read the normalized project root through lambdas.
 * Call start after construction and stop to end serving.
 */
package app.formatter

import com.altatix.client.Json
import com.altatix.client.request.FormatRequest
import com.altatix.client.request.FormatterSettings
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException

/**
 * The formatter service: creates each part once, joins them, and serves them as JSON over HTTP on 127.0.0.1.
 *
 * @param projectRoot the open folder, or null when none is open
 * @param dataDir where the settings file and the installed ktfmt live
 * @param ktfmtRepository the Maven repository ktfmt is downloaded from, or null for Maven Central
 */
class FormatterServer(
    port: Int,
    projectRoot: Path?,
    dataDir: Path,
    ktfmtRepository: URI? = null,
) {
    /**
     * Made absolute and normalized once, so every service sees one fixed form of the root; null
     * means no folder is open.
     */
    private val root = projectRoot?.toAbsolutePath()?.normalize()
    private val settingsStore = SettingsStore(dataDir.resolve("formatter.json"))
    /**
     * The ktfmt cache sits under the data folder, and a repository is passed only when one was
     * given; otherwise the installer's own default is used.
     */
    private val installer = dataDir.resolve("ktfmt").let { cache ->
        ktfmtRepository?.let { KtfmtInstaller(cache, repoUri = it) } ?: KtfmtInstaller(cache)
    }
    /**
     * A single runner is shared by the status service and the source file formatter.
     */
    private val runner = ExternalFormatter()
    private val formatterService = FormatterService({ root }, settingsStore, installer, runner)
    private val sourceFormatService = SourceFormatService(
        { root },
        { root?.let { runInterruptible(Dispatchers.IO) { projectFiles(it) } }.orEmpty() },
        FileStore(),
        ProgressTracker(),
        SourceFileFormatter(KtfmtFormatter(KtfmtClassLoaderProvider(installer)), settingsStore::loadSettings, runner),
    )
    /**
     * A cached pool gives each concurrent request its own thread; stop shuts it down.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Port 0 binds a free port, and a backlog of 0 leaves the queue length to the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        // Every path reaches respond, and use closes the exchange once the reply is written or has
        // failed.
        createContext("/") { exchange -> exchange.use(::respond) }
        executor = this@FormatterServer.executor
    }

    /** The port served, which is a free one when 0 was asked for. */
    val port: Int get() = server.address.port

    fun start() = server.start()

    fun stop() {
        // A delay of 0 stops at once; shutdownNow then interrupts handlers that are still running.
        server.stop(0)
        executor.shutdownNow()
    }

    /**
     * Matches the method and path as a pair, so "PUT /api/formatter" reads the body as
     * FormatterSettings, and any other pair answers 404.
     */
    private suspend fun route(exchange: HttpExchange): Any =
        when (exchange.requestMethod to exchange.requestURI.path) {
            "GET" to "/api/formatter" -> formatterService.fetchStatus()
            "PUT" to "/api/formatter" -> formatterService.saveSettings(exchange.read<FormatterSettings>())
            "POST" to "/api/formatter/ktfmt" -> {
                installer.ensureInstalled(downloadProgress())
                // Returns a fresh status, so the reply already shows the installed jar's path.
                formatterService.fetchStatus()
            }
            "POST" to "/api/format" -> sourceFormatService.format(exchange.read<FormatRequest>())
            else -> throw CodedFormatterException(404, "No such route.")
        }

    private fun respond(exchange: HttpExchange) {
        val (status, body) =
            try {
                // runBlocking bridges the suspend route onto this pool thread.
                200 to runBlocking { route(exchange) }
            } catch (error: CodedFormatterException) {
                error.code to mapOf("error" to error.message)
            } catch (error: Exception) {
                // Only unexpected errors are logged, with the method and path that caused them.
                System.err.println("Formatter: ${exchange.requestMethod} ${exchange.requestURI.path} failed: $error")
                500 to mapOf("error" to FailureMessages.describe(error, "The formatter failed."))
            }
        // The body is serialized first so its length can be sent with the headers.
        val bytes = Json.mapper.writeValueAsBytes(body)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private inline fun <reified T> HttpExchange.read(): T =
        try {
            Json.mapper.readValue(requestBody, T::class.java)
        } catch (error: JacksonException) {
            // Parse and binding errors become a 400 with Jackson's message minus its location.
            throw CodedFormatterException(400, "The request body is not valid: ${error.originalMessage}")
        }

    /** Logs ktfmt's download at every tenth of its size. */
    private fun downloadProgress(): (Long, Long) -> Unit {
        // Holds the last tenth logged for this one download; with a total of 50 MB, 5 MB gives
        // tenths 1 and logs, and later chunks below 10 MB stay at 1 and log nothing.
        var logged = 0L
        return { received, total ->
            val tenths = received * 10 / total
            if (tenths > logged) {
                logged = tenths
                System.err.println("ktfmt install: ${received / 1_000_000} of ${total / 1_000_000} MB downloaded.")
            }
        }
    }
}

/** Every regular file under [root] as a '/'-separated relative path, leaving out .git and node_modules folders. */
private fun projectFiles(root: Path): List<String> {
    val files = mutableListOf<String>()
    Files.walkFileTree(
        root,
        object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir != root && dir.fileName.toString() in setOf(".git", "node_modules")) {
                    FileVisitResult.SKIP_SUBTREE
                } else {
                    FileVisitResult.CONTINUE
                }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Relative paths are joined with '/' whatever the platform's separator, giving
                // "src/A.java".
                if (attrs.isRegularFile) files += root.relativize(file).joinToString("/")
                return FileVisitResult.CONTINUE
            }

            // A file that cannot be read is left out instead of ending the walk.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
        },
    )
    return files
}

/** `java -jar formatter.jar [--port N] [PROJECT_FOLDER]`; the user's data lives in ~/.formatter. */
fun main(args: Array<String>) {
    var port = 8080
    var folder: Path? = null
    val rest = args.iterator()
    while (rest.hasNext()) {
        val arg = rest.next()
        // "--port" consumes the next argument; any other argument becomes the folder, and the last
        // one wins.
        if (arg == "--port") port = rest.next().toInt() else folder = Path.of(arg)
    }
    val server = FormatterServer(port, folder, Path.of(System.getProperty("user.home"), ".formatter"))
    server.start()
    System.err.println("Formatter: serving ${folder ?: "no folder"} on http://127.0.0.1:${server.port}/")
}
