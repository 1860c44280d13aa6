package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceOrNull
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.createDotProfilerData
import com.jetbrains.dotProfiler.getActiveConfiguration
import com.jetbrains.dotProfiler.getAllConfigurations
import com.jetbrains.dotProfiler.runProfiling
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.compose
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.OsAndRuntime

@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager(private val project: Project) : LifetimedService() {

    val runConfigurationOsAndRuntime: IProperty<OsAndRuntime?> = Property(null)
    val selectedConfigurationView: IPropertyView<ConfigurationView?>

    private val currentRunConfiguration: Property<RunnerAndConfigurationSettings?> = Property(null)
    private val activeRuntimeConfigurationsNullable: Property<List<ConfigurationView>?> = Property(null)
    private val activeOsAndRuntimeProfileConfiguration: Property<ConfigurationId?> = Property(null)

    private fun updateActiveRuntimeProfileConfiguration(host: DotProfilingConfigurationsHost) {
        val osAndRuntime = runConfigurationOsAndRuntime.value
        if (osAndRuntime == null) {
            activeOsAndRuntimeProfileConfiguration.value = null
            return
        }

        activeOsAndRuntimeProfileConfiguration.value = host.getActiveConfiguration(osAndRuntime)
    }

    private fun updateConfigurationsNullable(host: DotProfilingConfigurationsHost) {
        val runConfigurationOsAndRuntime = runConfigurationOsAndRuntime.value
        if (runConfigurationOsAndRuntime == null) {
            activeRuntimeConfigurationsNullable.value = null;
            return
        }

        val allConfigurations = host.getAllConfigurations(runConfigurationOsAndRuntime)
        activeRuntimeConfigurationsNullable.value = allConfigurations
    }

    init {
        val instance = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)

        instance.updates.advise(serviceLifetime) {
            when (it) {
                is IViewableMap.Event.Add -> {
                    if (it.key != currentRunConfiguration.value) return@advise

                    runConfigurationOsAndRuntime.value = it.newValue
                }
                is IViewableMap.Event.Update -> {
                    if (it.key != currentRunConfiguration.value) return@advise

                    runConfigurationOsAndRuntime.value = it.newValue
                }
                is IViewableMap.Event.Remove -> {
                    if (it.key != currentRunConfiguration.value) return@advise

                    runConfigurationOsAndRuntime.value = null
                }
            }
        }

        currentRunConfiguration.advise(serviceLifetime) {
            if (it == null) {
                runConfigurationOsAndRuntime.value = null
                activeRuntimeConfigurationsNullable.value = null
                activeOsAndRuntimeProfileConfiguration.value = null

                return@advise
            }

            if (instance.contains(it)) {
                runConfigurationOsAndRuntime.value = instance[it]
                return@advise
            }
        }

        selectedConfigurationView = activeRuntimeConfigurationsNullable.compose(activeOsAndRuntimeProfileConfiguration) { activeConfigurations, configurationId ->
            if(activeConfigurations == null) {
                return@compose null;
            }

            if (configurationId == null || currentRunConfiguration.value == null) {
                return@compose null
            }

            return@compose activeConfigurations.first { v-> v.id == configurationId }
        }
    }

    companion object {
        fun getInstance(project: Project): ProfilingConfigurationsManager = project.service<ProfilingConfigurationsManager>()

        private fun tryGetInstance(project: Project): ProfilingConfigurationsManager? = project.serviceOrNull<ProfilingConfigurationsManager>()
    }

    fun runProfiling(dataContext: DataContext, profilingType: ExecutorType?) {
        val selectedRunConfiguration = RunManager.getInstance(project).selectedConfiguration ?: return
        val runProfile = profilingType ?: return

        val currentActiveConfiguration = selectedConfigurationView.value ?: throw IllegalStateException("")
        runProfiling(selectedRunConfiguration, dataContext, runProfile, createDotProfilerData(selectedRunConfiguration, project, currentActiveConfiguration))
    }
}
