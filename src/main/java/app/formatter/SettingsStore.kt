package app.formatter

import com.altatix.client.Json
import com.altatix.client.request.FormatterSettings
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Stores formatter settings as JSON at the given path. Saves go through a temp file
 * that is moved into place atomically and are not cancellable once started; the
 * loaded or saved value is cached in memory.
 */
class SettingsStore(private val settingsPath: Path) {

    private val cachedSettings = AtomicReference<FormatterSettings?>(null)
    // One save at a time, so the file and the cache end with the same save's value.
    private val saveLock = Mutex()

    suspend fun loadSettings(): FormatterSettings {
        // Fast path for subsequent reads.
        cachedSettings.get()?.let {
            return it
        }
        val settings = runInterruptible(Dispatchers.IO) { loadSettingsFromFile() }
        // Only fills an empty cache, so a value already stored by a concurrent save is not
        // replaced by this file read.
        cachedSettings.compareAndSet(null, settings)
        return settings
    }

    suspend fun saveSettings(settings: FormatterSettings): FormatterSettings = saveLock.withLock {
        // NonCancellable keeps a started save from stopping between the write and the move.
        withContext(NonCancellable + Dispatchers.IO) {
            Files.createDirectories(settingsPath.parent)
            // The temp file is created in the target directory so the atomic move stays on one
            // file system.
            val tmp = Files.createTempFile(settingsPath.parent, "formatter-", ".tmp")
            try {
                Files.writeString(tmp, Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(settings))
                Files.move(tmp, settingsPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // After a successful move the temp path no longer exists, so this only removes
                // leftovers from a failed write or move.
                Files.deleteIfExists(tmp)
            }
        }
        // A failed save throws before this line, leaving the cache unchanged.
        cachedSettings.set(settings)
        settings
    }

    // Falls back to default settings when the file is missing or cannot be read.
    private fun loadSettingsFromFile(): FormatterSettings = runCatching {
        if (Files.isRegularFile(settingsPath)) {
            Json.mapper.readValue(Files.readString(settingsPath), FormatterSettings::class.java)
        } else {
            null
        }
    }.getOrNull() ?: FormatterSettings()
}
