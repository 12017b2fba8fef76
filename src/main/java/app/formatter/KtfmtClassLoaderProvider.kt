package app.formatter

import java.net.URLClassLoader
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

/**
 * Provides a [ClassLoader] pointing at the installed ktfmt JAR.
 * Caches the loader instance for the lifetime of the installed JAR path.
 * Thread-safe via [AtomicReference].
 */
class KtfmtClassLoaderProvider(
  private val installer: KtfmtInstaller,
) : ClassLoaderProvider {
  private val cachedLoader = AtomicReference<Pair<Path, ClassLoader>?>(null)

  /** Returns a cached [ClassLoader] for the installed ktfmt JAR, or `null` if it isn't installed yet. */
  override fun provideClassLoader(): ClassLoader? {
    if (!installer.isInstalled()) return null
    val path = installer.getJarPath()
    val current = cachedLoader.get()
    // A cached loader is reused only while the installed JAR path is unchanged. A new path gets a
    // fresh loader.
    if (current != null && current.first == path) return current.second
    val loader =
      URLClassLoader(
        "ktfmt",
        arrayOf(path.toUri().toURL()),
        KtfmtClassLoaderProvider::class.java.classLoader,
      )
    // If another thread replaced the cache in between, its loader is returned instead.
    return if (cachedLoader.compareAndSet(current, path to loader)) {
      loader
    } else {
      cachedLoader.get()!!.second
    }
  }
}
