package app.formatter

import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/** The service under test, started on a free loopback port with its own data folder. */
class Service(project: Path?, data: Path, ktfmtRepository: URI? = null) : AutoCloseable {
    private val server = FormatterServer(0, project, data, ktfmtRepository).also { it.start() }
    private val client = HttpClient.newHttpClient()

    /** Sends [body] (a string as it is, anything else as JSON) and answers the status and the JSON reply. */
    fun call(method: String, route: String, body: Any? = null): Pair<Int, JsonNode> {
        val text = body as? String ?: body?.let { Json.mapper.writeValueAsString(it) }
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${server.port}$route"))
            .method(method, text?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to Json.mapper.readTree(response.body())
    }

    /** Formats [request] and answers its files' results. */
    fun format(vararg request: Pair<String, Any?>): JsonNode {
        val (status, reply) = call("POST", "/api/format", mapOf(*request))
        check(status == 200) { "$status $reply" }
        return reply
    }

    fun settings(languages: Map<String, Any>, editorConfig: Boolean = true) =
        call("PUT", "/api/formatter", mapOf("languages" to languages, "editorConfig" to editorConfig))

    override fun close() = server.stop()
}

/** Writes an executable shell script. */
fun script(path: Path, body: String): Path {
    Files.createDirectories(path.parent)
    Files.writeString(path, "#!/bin/sh\n$body\n")
    path.toFile().setExecutable(true)
    return path
}

fun write(path: Path, text: String): Path {
    Files.createDirectories(path.parent)
    return Files.writeString(path, text)
}

/** Runs [block] with [folder] served as a Maven repository on loopback, for the ktfmt download. */
fun withRepository(folder: Path = ktfmtRepository, block: (URI) -> Unit) {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
        val file = folder.resolve(exchange.requestURI.path.removePrefix("/"))
        if (Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(200, Files.size(file))
            exchange.responseBody.use { Files.copy(file, it) }
        } else {
            exchange.sendResponseHeaders(404, -1)
        }
        exchange.close()
    }
    server.start()
    try {
        block(URI("http://127.0.0.1:${server.address.port}/"))
    } finally {
        server.stop(0)
    }
}

/** The pinned ktfmt release, laid out as a Maven repository by the build. */
val ktfmtRepository: Path = Path.of(System.getProperty("ktfmt.repository"))
