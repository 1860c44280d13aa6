/*
 * Stores the chosen profiling configuration and the resolved OS and runtime on an execution
 * environment as user data, so later run steps can read both back.
 */
package com.jetbrains.dotProfiler.configurations.run.configurations

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.util.Key
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.OsAndRuntime

/** The profiling configuration chosen for a run, and the run configuration's OS and runtime. */
data class DotProfilerData(val osAndRuntime: OsAndRuntime, val configurationView: ConfigurationView)

/**
 * Private key, so only the two functions below read or write this value.
 */
private val DOT_PROFILER_DATA_KEY = Key.create<DotProfilerData>("DotProfilerData")

fun ExecutionEnvironment.setDotProfilerData(data: DotProfilerData) = putUserData(DOT_PROFILER_DATA_KEY, data)

/**
 * Null when nothing was stored on this environment.
 */
fun getDotProfilerData(environment: ExecutionEnvironment): DotProfilerData? = environment.getUserData(DOT_PROFILER_DATA_KEY)
