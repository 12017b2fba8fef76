package app.formatter

import com.altatix.formatter.ktfmt.KtfmtRelease
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration

/*
 * Downloads the pinned ktfmt jar from Maven Central when it is not yet on
 * disk and keeps it in a cache directory, one directory per version. The
 * file and its SHA-256 are the pinned values in `KtfmtRelease`.
 *
 * A download that fails or mismatches leaves nothing in place.
 */
class KtfmtInstaller(
    private val cacheDir: Path,
    val release: KtfmtRelease = KtfmtRelease.load(),
    private val repoUri: URI = URI("https://repo1.maven.org/maven2/"),
    private val httpClient: HttpClient =
        HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build(),
) {
    // Serialises installs so that two concurrent requests do not download
    // the same jar over each other.
    private val lock = Mutex()

    fun getJarPath(): Path =
        cacheDir
            .resolve(release.version)
            .resolve("ktfmt-${release.version}-with-dependencies.jar")

    fun isInstalled(): Boolean = Files.isRegularFile(getJarPath())

    /**
     * The pinned jar's location, downloading it first when it is not on disk
     * yet. [report] is called with the bytes received and the bytes expected.
     */
    suspend fun ensureInstalled(report: (Long, Long) -> Unit): Path =
        lock.withLock {
            // The check runs under the lock, so a caller that waited behind an install finds the
            // finished jar and returns it without downloading again.
            if (isInstalled()) return@withLock getJarPath()
            // Blocking I/O runs on the IO dispatcher, and cancelling the coroutine interrupts the
            // thread doing it.
            runInterruptible(Dispatchers.IO) { download(report) }
        }

    private fun download(report: (Long, Long) -> Unit): Path {
        val jarPath = getJarPath()
        // The jar is written to a temporary file first: a half-written or
        // checksum-mismatched file is deleted rather than left behind.
        Files.createDirectories(jarPath.parent)
        // The temp file sits beside the final jar so the move below stays within one directory.
        val tempPath = Files.createTempFile(jarPath.parent, ".ktfmt-", ".part")
        try {
            val response =
                try {
                    httpClient.send(
                        HttpRequest.newBuilder(repoUri.resolve(release.path))
                            .timeout(Duration.ofMinutes(10))
                            .GET()
                            .build(),
                        HttpResponse.BodyHandlers.ofInputStream(),
                    )
                } catch (e: IOException) {
                    System.err.println("ktfmt install: the download failed: $e")
                    throw CodedFormatterException(
                        HTTP_SERVICE_UNAVAILABLE,
                        "ktfmt could not be downloaded: check the connection and try again.",
                    )
                }
            // Any status other than 200 is refused, and the unread body is closed before throwing.
            if (response.statusCode() != HTTP_OK) {
                response.body().close()
                throw CodedFormatterException(
                    HTTP_SERVICE_UNAVAILABLE,
                    "ktfmt could not be downloaded (Maven Central answered ${response.statusCode()}).",
                )
            }
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                DigestInputStream(response.body(), digest).use { input ->
                    Files.newOutputStream(tempPath).use { output ->
                        val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                        var received = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            received += read
                            // The expected total is the pinned size from the release, not a
                            // response header, and received is not capped at it.
                            report(received, release.bytes)
                        }
                    }
                }
            } catch (e: IOException) {
                System.err.println("ktfmt install: the download stopped: $e")
                throw CodedFormatterException(
                    HTTP_SERVICE_UNAVAILABLE,
                    "ktfmt's download stopped part way. Try again.",
                )
            }
            // Two lowercase hex digits per byte, for example 0x0f gives "0f" and -1 gives "ff".
            // The comparison is case sensitive, so the pinned value must be lowercase hex.
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            if (sha256 != release.sha256) {
                throw CodedFormatterException(
                    HTTP_SERVICE_UNAVAILABLE,
                    "The ktfmt that was downloaded is not the published one (its checksum differs), so it was not kept.",
                )
            }
            // Because the move is atomic, isInstalled never sees a partly written jar.
            // REPLACE_EXISTING lets the move succeed even if a file already sits at the jar path.
            Files.move(
                tempPath,
                jarPath,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            // Pruning runs only after the new jar is in place, so a failed download keeps the
            // older versions.
            deleteOldVersions()
            return jarPath
        } finally {
            // After a successful move the temp file is gone and this does nothing; on any throw it
            // removes the partial file.
            Files.deleteIfExists(tempPath)
        }
    }

    /**
     * Only a completed install prunes: old version directories are reclaimed
     * after the move has landed, never before.
     */
    private fun deleteOldVersions() {
        // The listing is collected inside use, so the directory stream is closed before anything
        // is deleted. Plain files directly in cacheDir are kept.
        Files.list(cacheDir)
            .use { entries -> entries.filter { it.isOldVersionDir() }.toList() }
            .forEach { dir -> dir.toFile().deleteRecursively() }
    }

    private fun Path.isOldVersionDir(): Boolean =
        Files.isDirectory(this) && fileName.toString() != release.version

    private companion object {
        const val HTTP_OK = 200
        const val HTTP_SERVICE_UNAVAILABLE = 503
        const val DOWNLOAD_BUFFER_BYTES = 64 * 1024
    }
}
