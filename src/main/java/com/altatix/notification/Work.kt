package com.altatix.notification

/** A piece of work announced while it runs. */
data class Work(
    val id: String,
    val title: String,
    val project: String,
    val manifest: Boolean = false,
)
