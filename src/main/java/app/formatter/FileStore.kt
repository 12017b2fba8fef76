package app.formatter

import com.altatix.client.response.FileTextResponse
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** Reads and writes project files as UTF-8; a write lands only while the file is still as it was read. */
class FileStore {
    /** The file's text, and its version: the SHA-256 of the bytes that were read. */
    fun readFile(location: String): FileTextResponse {
        val bytes = Files.readAllBytes(Path.of(location))
        // Text that is not UTF-8 throws rather than being read with replacement characters and written back.
        return FileTextResponse(Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString(), fingerprint(bytes))
    }

    /** Writes [text] only while the file still has [version]; otherwise it throws and the file is left as it is. */
    @Synchronized
    fun writeFile(location: String, text: String, version: String) {
        val path = Path.of(location)
        check(fingerprint(Files.readAllBytes(path)) == version) {
            "The file changed on disk while it was being formatted, so it was not overwritten."
        }
        Files.writeString(path, text)
    }

    private fun fingerprint(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
