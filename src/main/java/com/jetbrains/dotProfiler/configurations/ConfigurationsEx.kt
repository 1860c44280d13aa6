/*
 * Helpers around profiling configurations. One finds the backend host for the project a run
 * profile belongs to. The other picks the icon shown for a configuration view.
 */
package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.jetbrains.dotProfiler.DotAttachRunProfile
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import icons.ReSharperIcons
import javax.swing.Icon

/** The backend of the project that a run profile belongs to. */
fun getDotProfilingConfigurationsHost(runProfile: RunProfile): DotProfilingConfigurationsHost? {
  // Only run configurations and attach profiles carry a project; any other kind of run profile
  // returns null at once.
  val project = when (runProfile) {
    is RunConfiguration -> runProfile.project
    is DotAttachRunProfile -> runProfile.project
    else -> return null
  }
  // A disposed project gives null and its solution is not touched.
  return if (project.isDisposed) null else project.solution.dotProfilingConfigurationsHost
}

/**
 * The model's own icon wins; without one, the icon follows the executor type, one per enum case.
 */
val ConfigurationView.profileConfigIcon: Icon
  get() = icon?.fromModel() ?: when (executorType) {
    ExecutorType.Memory -> ReSharperIcons.DotProfiler.MemoryProfiler
    ExecutorType.Performance -> ReSharperIcons.DotProfiler.PerformanceProfiler
  }
