/*
 * The edit-configurations entry of the run widget's profiler popup. For the popup step's run
 * configuration it looks up the cached OS and runtime. It then opens the editor on that pair's
 * Profile configurations, preselecting the active one, with no executor filter. OK stores the
 * chosen configuration as active and cancel does nothing. The profile button stores it as well,
 * then runs profiling of that run configuration through the run toolbar's profile service.
 */
package com.jetbrains.dotProfiler.actions.newUi

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotProfiler.actions.attach.profileButtonPresentation
import com.jetbrains.dotProfiler.actions.profile.ProfileButton
import com.jetbrains.dotProfiler.actions.profile.showProfilingConfigurationsEditorDialog
import com.jetbrains.dotProfiler.actions.runToolbar.RunToolbarDotProfilerProfileConfigurationService
import com.jetbrains.dotProfiler.configurations.RunConfigurationToOsAndRuntimeCacheService
import com.jetbrains.dotProfiler.getActiveConfiguration
import com.jetbrains.dotProfiler.setActiveConfiguration
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.rider.model.ProfilingAction
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution

/** Opens the configurations editor for the run configuration of the run widget's popup step. */
internal class RunWidgetDotProfilerEditConfigurationsAction : AnAction(DotTraceBundle.message("action.edit.configurations")) {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val settings = RunWidgetDotProfilerAction.getPopupStepRunConfiguration(e) ?: return
    // Returns without a dialog when the cache has no OS and runtime for this run configuration.
    val osAndRuntime = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)[settings.configuration] ?: return
    val host = project.solution.dotProfilingConfigurationsHost
    showProfilingConfigurationsEditorDialog(
      project, ProfilingAction.Profile, osAndRuntime,
      host.getActiveConfiguration(osAndRuntime),
      { config -> host.setActiveConfiguration(osAndRuntime, config.id) },
      { },
      ProfileButton(profileButtonPresentation) { config ->
        host.setActiveConfiguration(osAndRuntime, config.id)
        // The toolbar id is the run configuration's class name and its name, e.g.
        // "com.jetbrains.rider.run.configurations.DotNetRunConfiguration:App". The action's data
        // context is passed through.
        RunToolbarDotProfilerProfileConfigurationService.getInstance(project).runProfiling(
          settings, RunWidgetDotProfilerAction.getConfigurationId(settings.configuration), config, e.dataContext)
      },
      null,
    )
  }
}
