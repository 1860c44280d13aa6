// Stand-in for the IDE's reactive library: UI-side extensions on optional properties.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.rd.util.reactive.OptProperty

fun <T> OptProperty<List<T>>.valueOrEmpty(): List<T> = valueOrNull ?: emptyList()
