/*
 * Starts profiling for a run configuration picked in the run toolbar, using the profiling
 * configuration the user chose for it. The chosen view supplies the executor type, and profiler
 * data built from the settings, the project and that view goes along with the run. There is one
 * instance per project, reached through getInstance.
 */
package com.jetbrains.dotProfiler.actions.runToolbar

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.createDotProfilerData
import com.jetbrains.dotProfiler.runProfiling
import com.jetbrains.rider.model.ConfigurationView

/** Profiles a run configuration of the run toolbar with a chosen profiling configuration. */
@Service(Service.Level.PROJECT)
class RunToolbarDotProfilerProfileConfigurationService(private val project: Project) {
  fun runProfiling(settings: RunnerAndConfigurationSettings, configurationId: String, configuration: ConfigurationView, dataContext: DataContext) {
    logger.info("Profiling $configurationId with ${configuration.id.id}")
    // The executor type comes from the chosen configuration, not from the settings. So the same
    // run configuration can go to either the memory or the performance executor, depending on the
    // pick.
    settings.runProfiling(dataContext, configuration.executorType, settings.createDotProfilerData(project, configuration))
  }

  companion object {
    private val logger = Logger.getInstance(RunToolbarDotProfilerProfileConfigurationService::class.java)
    fun getInstance(project: Project): RunToolbarDotProfilerProfileConfigurationService = project.service()
  }
}
