package com.jetbrains.dotProfiler.actions

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotProfiler.IntegrationLevel
import com.jetbrains.dotProfiler.RiderDotProfilingService

/** A popup group of profiling actions for a run configuration. */
abstract class DotProfilerPopupActionGroup : ActionGroup() {
  init {
    isPopup = true
  }

  abstract fun getRunConfiguration(e: AnActionEvent): RunnerAndConfigurationSettings?

  abstract fun getEditConfigurations(e: AnActionEvent): Array<AnAction>
}

/** The profilers' actions show only in an open project with full integration. */
fun dotProfilerFullUpdate(event: AnActionEvent): Boolean {
  val project = event.project ?: return false
  return !project.isDisposed && RiderDotProfilingService.availability == IntegrationLevel.Full
}
