package app.formatter;

import java.nio.file.Path;

import kotlin.coroutines.Continuation;

/**
 * <p>Suspending loader that yields the content of a file as a string</p>
 */
public interface FileContentLoader {
    /**
     * Follows the Kotlin suspend convention: returns the string, or the suspension marker when the
     * result arrives through the continuation.
     */
    Object readContent(Path root, String fileName, String content, Continuation<? super String> continuation);
}
