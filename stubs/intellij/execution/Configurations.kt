// Stand-in for the IDE: run profiles, their states and runner settings.
package com.intellij.execution.configurations

import com.intellij.execution.Executor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import javax.swing.Icon

interface RunProfileState

interface RunnerSettings

interface RunProfile {
  val name: String
  val icon: Icon?
  fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState?
}

interface RunConfiguration : RunProfile {
  val project: Project
}
