package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.NotSupported
import com.jetbrains.dotProfiler.setActiveProfileConfigurationForCurrentRuntime
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import javax.swing.SwingUtilities

@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager(private val project: Project) : LifetimedService() {
  
  /**
   * Stays NotSupported until a run configuration is known.
   */
  private val runConfigurationOsAndRuntime: IProperty<OsAndRuntime> = Property(OsAndRuntime.NotSupported)
  private val currentRunConfiguration: Property<RunnerAndConfigurationSettings?> = Property(null)

  // Only changes for the current run configuration update the OS and runtime
  private fun onRunConfigurationEvent(event: IViewableMap.Event<RunConfiguration, OsAndRuntime>) {
    if (event.key != currentRunConfiguration.value?.configuration) return
    // A removed entry has no new value and falls back to NotSupported.
    runConfigurationOsAndRuntime.set(event.newValueOpt ?: OsAndRuntime.NotSupported)
  }

  private fun updateOsAndRuntime(
    runConfigToOsAndRuntime: RunConfigurationToOsAndRuntimeCacheService,
    configuration: RunnerAndConfigurationSettings?
  ) {
    val newValue = if (configuration == null) {
      OsAndRuntime.NotSupported
    }
    else {
      // A configuration missing from the cache is treated as NotSupported, the same as no
      // configuration.
      runConfigToOsAndRuntime.get(configuration.configuration) ?: OsAndRuntime.NotSupported
    }
    runConfigurationOsAndRuntime.set(newValue)
  }

  private fun selectConfigurationView(list: List<ConfigurationView>?, configurationId: ConfigurationId?): ConfigurationView? {
    // Null id or empty list gives null; otherwise the exact id match wins, then the first
    // available view, then the first entry, so a non-empty list always yields a view.
    val id =
      if (configurationId == null || list.isNullOrEmpty()) null
      else list.firstOrNull { it.id == configurationId } ?: list.firstOrNull { it.isAvailable } ?: list.first()
    // The chosen view differs from the requested one, so the active configuration is set again
    if (id?.id != configurationId) {
      // The request is queued on the Swing event thread instead of running inside the selection.
      SwingUtilities.invokeLater {
        project.solution.dotProfilingConfigurationsHost.setActiveProfileConfigurationForCurrentRuntime(
          project,
          configurationId
        )
      }
    }
    return id
  }
}
