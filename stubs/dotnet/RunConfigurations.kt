// Stand-in for the IDE's .NET layer: .NET run configurations and their launch arguments.
package com.jetbrains.rider.run.configurations

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.intellij.ui.PlaceholderIcon

interface DotProfilerArgument

class ExeAndProjArgument(
  val path: String,
  val workDir: String,
  val arguments: String,
  val projectProperties: Map<String, String> = emptyMap(),
  val environmentVariables: Map<String, String> = emptyMap(),
  val useExternalConsole: Boolean = false,
) : DotProfilerArgument

class UwpArgument(val appUserModelId: String, val packageFullName: String) : DotProfilerArgument

interface DotProfilingAwareRunConfiguration {
  fun supportsProfiling(executorId: String): Boolean
}

/** An executor that gives the state of a run configuration to be profiled. */
interface ProfilerStateProvider {
  fun createProfilerState(argument: suspend () -> DotProfilerArgument): RunProfileState
}

/** A .NET run configuration: what it launches and the target framework that it declares. */
class DotNetRunConfiguration(
  override val project: Project,
  override val name: String,
  val argument: DotProfilerArgument,
  val targetFramework: String?,
  private val profilingSupported: Boolean = true,
) : RunConfiguration, DotProfilingAwareRunConfiguration {
  override val icon = PlaceholderIcon("RunConfigurations.DotNet")

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState? =
    (executor as? ProfilerStateProvider)?.createProfilerState { argument }

  override fun supportsProfiling(executorId: String) = profilingSupported
}
