package com.altatix.formatter.ktfmt

import java.util.Properties

/**
 * The one ktfmt release this build ships.
 *
 * This class carries **no version number of its own**: it reads the version, checksum and size
 * from the classpath resource `ktfmt-release.properties`.
 */
data class KtfmtRelease(
    /** The ktfmt version. */
    val version: String,
    /** The SHA-256 of the release JAR. */
    val sha256: String,
    /** That JAR's size in bytes. */
    val bytes: Long,
) {
    /** Where the JAR sits in the Maven repository layout. */
    val path: String get() = "com/facebook/ktfmt/$version/ktfmt-$version-with-dependencies.jar"

    companion object {
        fun load(): KtfmtRelease {
            val properties = Properties()
            // The name is relative, so the resource is looked up beside this class, in its package
            // folder.
            val stream = KtfmtRelease::class.java.getResourceAsStream("ktfmt-release.properties")
                ?: error("This build names no ktfmt release: ktfmt-release.properties is missing.")
            stream.use { properties.load(it) }
            // A missing key or a non-numeric size throws here, so a release is never built
            // half-filled.
            return KtfmtRelease(
                version = properties.getProperty("version"),
                sha256 = properties.getProperty("sha256"),
                bytes = properties.getProperty("bytes").toLong(),
            )
        }
    }
}
