/*
 * Shows the memory attach popup for one process. The process's configuration ids are mapped
 * through the supported map, dropping unknown ids, and the last used configuration is sorted
 * first. Choosing an entry attaches the memory profiler to the process with that entry's
 * configuration.
 */
package com.jetbrains.dotMemory.actions.external

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.jetbrains.dotMemory.DotMemoryBundle
import com.jetbrains.dotProfiler.actions.attach.ConfigurationEntry
import com.jetbrains.dotProfiler.actions.attach.ConfigurationsStep
import com.jetbrains.dotProfiler.attachProfiler
import com.jetbrains.dotProfiler.configurations.LastUsedAttachConfiguration
import com.jetbrains.dotTrace.utils.ProcessConfiguration
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.ExecutorType

/** Offers the memory attach configurations that apply to the process, the last used first; the chosen one attaches. */
fun attachConfigurations(project: Project, supportedConfigurations: Map<ConfigurationId, ConfigurationView>, processConfiguration: ProcessConfiguration) {
  val lastUsed = LastUsedAttachConfiguration.getInstance(project).selectedConfiguration?.id
  // sortedBy on a Boolean puts false first and is stable. For example, ids [a, b, c] with b last
  // used give [b, a, c].
  val configurations = processConfiguration.configurations.mapNotNull { supportedConfigurations[it] }.sortedBy { it.id != lastUsed }
  // With no usable configuration, no popup is shown.
  if (configurations.isEmpty()) return
  val process = processConfiguration.processInfo
  val entries = configurations.map { view -> ConfigurationEntry(project, view) { process.attachProfiler(project, view, ExecutorType.Memory) } }
  JBPopupFactory.getInstance()
    .createListPopup(ConfigurationsStep(DotMemoryBundle.message("attach.popup.title", process.pid.toString(), process.executableDisplayName), entries))
    .showCenteredInCurrentWindow(project)
}
