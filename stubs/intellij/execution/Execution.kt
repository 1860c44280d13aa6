// Stand-in for the IDE: run configurations, executors, runners and the execution manager.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import javax.swing.Icon

open class ExecutionException(message: String) : Exception(message)

class CantRunException(message: String) : ExecutionException(message)

/** A run configuration as the run manager lists it. */
class RunnerAndConfigurationSettings(val configuration: RunConfiguration) {
  val name: String get() = configuration.name
}

abstract class Executor {
  abstract val id: String
  abstract val toolWindowId: String
  abstract val icon: Icon

  companion object {
    val EXECUTOR_EXTENSION_NAME = ExtensionPointName<Executor>("com.intellij.executor")
  }
}

interface ExecutionResult {
  val processHandler: ProcessHandler?
}

class DefaultExecutionResult(override val processHandler: ProcessHandler?) : ExecutionResult

interface RunManagerListener {
  fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) {}
  fun stateLoaded(runManager: RunManager, isFirstLoadState: Boolean) {}

  companion object {
    val TOPIC = Topic(RunManagerListener::class.java)
  }
}

/** Holds a project's run configurations and the selected one, and tells the topic's listeners. */
class RunManager private constructor(private val project: Project) {
  val allSettings = java.util.concurrent.CopyOnWriteArrayList<RunnerAndConfigurationSettings>()

  var selectedConfiguration: RunnerAndConfigurationSettings? = null
    set(value) {
      field = value
      project.messageBus.syncPublisher(RunManagerListener.TOPIC).runConfigurationSelected(value)
    }

  fun addConfiguration(settings: RunnerAndConfigurationSettings) { allSettings += settings }

  fun loadState() = project.messageBus.syncPublisher(RunManagerListener.TOPIC).stateLoaded(this, true)

  companion object {
    private val managers = java.util.WeakHashMap<Project, RunManager>()
    fun getInstance(project: Project): RunManager = synchronized(managers) { managers.getOrPut(project) { RunManager(project) } }
  }
}

object ExecutionDataKeys {
  /** The run configuration of the run widget's popup step. */
  val RUN_CONFIGURATION_SETTINGS = DataKey.create<RunnerAndConfigurationSettings>("runConfigurationSettings")
}

/** Starts an environment with its runner. */
class ExecutionManager private constructor() {
  fun restartRunProfile(environment: ExecutionEnvironment) = ProgramRunnerUtil.executeConfiguration(environment, false, true)

  companion object {
    private val instance = ExecutionManager()
    // Ignores the project and hands out one shared manager, while the IDE keeps one per project.
    fun getInstance(project: Project): ExecutionManager = instance
  }
}

object ProgramRunnerUtil {
  /**
   * Ignores both flags, so no settings dialog shows and no new id is given, and runs the runner at
   * once.
   */
  fun executeConfiguration(environment: ExecutionEnvironment, showSettings: Boolean, assignNewId: Boolean) {
    environment.runner.execute(environment)
  }
}
