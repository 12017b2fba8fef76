package com.altatix.formatter.web

/** The project-config signals found in one folder, nearest the file first. */
data class ConfigFolder(
    val prettier: Boolean,
    val biome: Boolean?,
)
