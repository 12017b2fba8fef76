/*
 * Reads .editorconfig properties that apply to one file through ec4j and turns them into nullable
 * style settings, where null means the property was not set. Caching is off, so each call queries
 * again, and any failure yields the all-null NONE value.
 */
package com.altatix.formatter

import java.nio.file.Path
import org.ec4j.core.Cache
import org.ec4j.core.Resource
import org.ec4j.core.ResourcePath
import org.ec4j.core.ResourcePropertiesService
import org.ec4j.core.model.PropertyType

internal data class EditorConfigStyle(
  val tabs: Boolean? = null,
  val indentSize: Int? = null,
  val tabWidth: Int? = null,
  val maxLineLength: Int? = null,
) {
  companion object {
    val NONE = EditorConfigStyle()

    fun loadFromEditorConfig(directory: Path, relativePath: String): EditorConfigStyle =
      try {
        // The target file is found by resolving relativePath against directory, and the same
        // directory is passed to ec4j as the root directory.
        val properties =
          ResourcePropertiesService.builder()
            .cache(Cache.Caches.none())
            .rootDirectory(ResourcePath.ResourcePaths.ofPath(directory, Charsets.UTF_8))
            .build()
            .queryProperties(Resource.Resources.ofPath(directory.resolve(relativePath), Charsets.UTF_8))
        val indentStyle = properties.getValue(PropertyType.indent_style, null, false)
        val tabWidth = properties.getValue(PropertyType.tab_width, null, false)
        // tabs is null when indent_style is unset, true for tab and false otherwise; for example,
        // with indent_size unset and tab_width=4, indentSize becomes 4.
        EditorConfigStyle(
          tabs = indentStyle?.let { it == PropertyType.IndentStyleValue.tab },
          // indent_size falls back to tab_width when unset
          indentSize = properties.getValue(PropertyType.indent_size, null, false) ?: tabWidth,
          tabWidth = tabWidth,
          maxLineLength = properties.getValue(PropertyType.max_line_length, null, false),
        )
      } catch (_: Throwable) {
        // Any Throwable from building the service or querying properties is caught here, so
        // callers never see an exception.
        NONE
      }
  }
}
