// Stand-in for the IDE: a project's lifetime and the coroutine launchers.
package com.intellij.openapi.rd.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

val Project.lifetime: Lifetime get() = projectLifetime

fun Lifetime.launchNonUrgentBackground(block: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch(Dispatchers.Default, block = block)

fun Lifetime.launchLongBackground(block: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch(Dispatchers.IO, block = block)

suspend fun <T> withUiContext(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Swing, block)
