/*
 * A run profile around an already prepared run state. For any executor or environment, getState
 * returns that same state, under the given name and icon.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import javax.swing.Icon

/** Runs an attach state: the profiler attaches to a live process. */
class DotAttachRunProfile(
  val project: Project,
  private val state: RunProfileState,
  override val name: String,
  override val icon: Icon,
) : RunProfile {
  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState = state
}
