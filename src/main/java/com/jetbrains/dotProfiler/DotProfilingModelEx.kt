/*
 * Helpers over the backend configurations host, keyed by OS and runtime. They read the
 * configuration list or the active id for a pair, and set or clear that active id. The last helper
 * takes the pair from the manager's current run configuration.
 */
package com.jetbrains.dotProfiler

import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.configurations.ProfilingConfigurationsManager
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.OperatingSystem
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.RuntimeKind

/**
 * A pair marking an unsupported run configuration; any below is the pair for every OS and runtime.
 */
val OsAndRuntime.Companion.notSupported: OsAndRuntime get() = OsAndRuntime(OperatingSystem.NotSupported, RuntimeKind.NotSupported)

val OsAndRuntime.Companion.any: OsAndRuntime get() = OsAndRuntime(OperatingSystem.Any, RuntimeKind.Any)

fun DotProfilingConfigurationsHost.getAllConfigurations(osAndRuntime: OsAndRuntime): List<ConfigurationView>? = configurations[osAndRuntime]

fun DotProfilingConfigurationsHost.getActiveConfiguration(osAndRuntime: OsAndRuntime): ConfigurationId? = activeConfigurations[osAndRuntime]

fun DotProfilingConfigurationsHost.setActiveConfiguration(osAndRuntime: OsAndRuntime, configurationId: ConfigurationId?) {
  // Null removes the entry instead of storing null, so a later getActiveConfiguration for the pair
  // returns null.
  if (configurationId == null) activeConfigurations.remove(osAndRuntime) else activeConfigurations[osAndRuntime] = configurationId
}

/** Makes the configuration the active one for the OS and runtime of the selected run configuration. */
fun DotProfilingConfigurationsHost.setActiveProfileConfigurationForCurrentRuntime(project: Project, configurationId: ConfigurationId?) {
  // When the selected run configuration's OS and runtime are unknown, nothing changes.
  val osAndRuntime = ProfilingConfigurationsManager.getInstance(project).runConfigurationOsAndRuntime.value ?: return
  setActiveConfiguration(osAndRuntime, configurationId)
}
