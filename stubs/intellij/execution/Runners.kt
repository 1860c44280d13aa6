// Stand-in for the IDE: runners, execution environments and their builder.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.Icon

interface ProgramRunner<S> {
  fun canRun(executorId: String, runConfiguration: RunProfile): Boolean
  fun execute(environment: ExecutionEnvironment)

  companion object {
    val PROGRAM_RUNNER_EP = ExtensionPointName<ProgramRunner<*>>("com.intellij.programRunner")

    fun findRunner(executorId: String, profile: RunProfile): ProgramRunner<*>? =
      PROGRAM_RUNNER_EP.extensionList.firstOrNull { it.canRun(executorId, profile) }
  }
}

class ExecutionEnvironment(
  val executor: Executor,
  val runner: ProgramRunner<*>,
  val runProfile: RunProfile,
  val project: Project,
  val dataContext: DataContext?,
) : UserDataHolderBase()

class ExecutionEnvironmentBuilder private constructor(
  private val project: Project,
  private val executor: Executor,
  private val runProfile: RunProfile,
  private val runner: ProgramRunner<*>,
) {
  private var dataContext: DataContext? = null

  /**
   * Leaves the builder unchanged, unlike the IDE, which picks the active target here.
   */
  fun activeTarget() = this
  fun dataContext(dataContext: DataContext?) = apply { this.dataContext = dataContext }
  fun build() = ExecutionEnvironment(executor, runner, runProfile, project, dataContext)

  companion object {
    fun createOrNull(executor: Executor, settings: RunnerAndConfigurationSettings): ExecutionEnvironmentBuilder? {
      val runner = ProgramRunner.findRunner(executor.id, settings.configuration) ?: return null
      return ExecutionEnvironmentBuilder(settings.configuration.project, executor, settings.configuration, runner)
    }

    fun create(project: Project, executor: Executor, runProfile: RunProfile): ExecutionEnvironmentBuilder {
      val runner = ProgramRunner.findRunner(executor.id, runProfile)
        ?: throw com.intellij.execution.ExecutionException("No runner for ${runProfile.name} under ${executor.id}")
      return ExecutionEnvironmentBuilder(project, executor, runProfile, runner)
    }
  }
}

/** A small icon drawn over another to tell that a run is live. */
object ExecutionUtil {
  /**
   * The badged icon draws nothing; the IDE's live indicator paints a mark over the icon.
   */
  fun getLiveIndicator(icon: Icon): Icon = com.intellij.ui.BadgedIcon(icon, java.awt.Color.GREEN)
}
