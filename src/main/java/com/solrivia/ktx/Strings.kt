package com.solrivia.ktx

/** Returns null for an empty string, else the string itself. */
fun String.nullIfEmpty(): String? = ifEmpty { null }
