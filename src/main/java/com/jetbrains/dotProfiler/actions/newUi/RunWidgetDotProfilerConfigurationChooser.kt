/*
 * Provides a run-widget popup group that lists the profiling configurations for the run
 * configuration chosen in the popup step. update sets visibility and enablement from the shared
 * full-update check, the solution's canStartProfiling flag and the cached OS and runtime of that
 * run configuration. getChildren builds one action per configuration for that runtime, placed
 * after an edit entry and a separator. Picking an entry first makes that configuration active for
 * the current runtime and then starts profiling through the run toolbar profiling service.
 */
package com.jetbrains.dotProfiler.actions.newUi

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.jetbrains.dotProfiler.getAllConfigurations
import com.jetbrains.dotProfiler.notSupported
import com.jetbrains.dotProfiler.setActiveProfileConfigurationForCurrentRuntime
import com.jetbrains.dotProfiler.actions.DotProfilerPopupActionGroup
import com.jetbrains.dotProfiler.actions.dotProfilerFullUpdate
import com.jetbrains.dotProfiler.actions.runToolbar.RunToolbarDotProfilerProfileConfigurationService
import com.jetbrains.dotProfiler.configurations.RunConfigurationToOsAndRuntimeCacheService
import com.jetbrains.dotProfiler.configurations.profileConfigIcon
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution

internal class RunWidgetDotProfilerConfigurationChooser : DotProfilerPopupActionGroup() {

  /**
   * Built once per chooser instance and reused by every getChildren call that finds at least one
   * configuration.
   */
  private val editConfigurations: Array<AnAction> = arrayOf(RunWidgetDotProfilerEditConfigurationsAction(), Separator())

  override fun getRunConfiguration(e: AnActionEvent): RunnerAndConfigurationSettings? =
      RunWidgetDotProfilerAction.getPopupStepRunConfiguration(e)

  override fun getEditConfigurations(e: AnActionEvent): Array<AnAction> = editConfigurations

  override fun update(event: AnActionEvent) {
    event.presentation.setEnabledAndVisible(dotProfilerFullUpdate(event))
    if (!event.presentation.isEnabledAndVisible) return
    val project = event.project ?: return
    if (project.isDisposed) return

    val canStartProfiling = project.solution.dotProfilingConfigurationsHost.canStartProfiling
    // Enablement can only narrow here, so a false or unset canStartProfiling disables the chooser
    // while leaving it visible.
    event.presentation.isEnabled = event.presentation.isEnabled && canStartProfiling.hasTrueValue

    val runConfiguration = getRunConfiguration(event)
    val configuration = runConfiguration?.configuration ?: return

    val runtime = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)[configuration]
    if (runtime == null) {
      // runtime not known yet: keep the action visible but disabled
      event.presentation.isVisible = true
      event.presentation.isEnabled = false
      return
    }
    // A non-empty child list always holds the edit entry and separator plus at least one
    // configuration, so size > 1 means some configuration exists. For example, one configuration
    // gives 2 + 1 = 3 children and the chooser shows; none gives an empty array and it hides.
    event.presentation.isVisible = runtime != OsAndRuntime.notSupported && getChildren(event).size > 1
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    if (e == null) return emptyArray()
    val project = e.project ?: return emptyArray()

    val runConfiguration = getRunConfiguration(e) ?: return emptyArray()
    val configuration = runConfiguration.configuration
    val profileConfigurationService = RunToolbarDotProfilerProfileConfigurationService.getInstance(project)
    // With no cached runtime there is nothing to list, which matches update keeping the chooser
    // disabled in that case.
    val runtime = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)[configuration] ?: return emptyArray()

    val configurationActions = (project.solution.dotProfilingConfigurationsHost.getAllConfigurations(runtime) ?: emptyList()).map { config ->
      object : AnAction(config.name, null, config.profileConfigIcon) {
        override fun actionPerformed(e: AnActionEvent) {
          project.solution.dotProfilingConfigurationsHost.setActiveProfileConfigurationForCurrentRuntime(project, config.id)
          // The active configuration is set before profiling starts, and the id passed to
          // runProfiling is derived from the run configuration, not from config.
          val configurationId = RunWidgetDotProfilerAction.getConfigurationId(configuration)
          profileConfigurationService.runProfiling(runConfiguration, configurationId, config, e.dataContext)
        }
      }
    }
    return if (configurationActions.isNotEmpty()) getEditConfigurations(e) + configurationActions else emptyArray()
  }

  /**
   * update, including the getChildren call it makes, is requested on a background thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
