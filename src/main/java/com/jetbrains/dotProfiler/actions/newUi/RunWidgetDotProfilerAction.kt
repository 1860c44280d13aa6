package com.jetbrains.dotProfiler.actions.newUi

import com.intellij.execution.ExecutionDataKeys
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.actionSystem.AnActionEvent

/** The profiler's part of the run widget. */
internal object RunWidgetDotProfilerAction {
  /** The run configuration of the run widget's popup step. */
  fun getPopupStepRunConfiguration(e: AnActionEvent): RunnerAndConfigurationSettings? =
    e.getData(ExecutionDataKeys.RUN_CONFIGURATION_SETTINGS)

  /** The id under which the run toolbar keeps a run configuration. */
  fun getConfigurationId(configuration: RunConfiguration): String = "${configuration.javaClass.name}:${configuration.name}"
}
