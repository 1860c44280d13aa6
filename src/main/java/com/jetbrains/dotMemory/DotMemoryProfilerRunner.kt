/*
 * Specializes the shared profiler runner for memory profiling. It claims only the Memory
 * executor's id. It stores a running session's descriptor as user data on the memory tool window's
 * main tab and clears it on unregister. When the tool window or its tab is absent, both steps do
 * nothing.
 */
package com.jetbrains.dotMemory

import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.DotProfilerRunner
import com.jetbrains.dotProfiler.id
import com.jetbrains.rider.model.ExecutorType

/** Runs memory profiling; the session's descriptor stays in the tool window's main tab while it runs. */
class DotMemoryProfilerRunner : DotProfilerRunner() {
  override fun canHandle(executorId: String) = executorId == ExecutorType.Memory.id

  override fun registerProfilingDescriptor(project: Project, descriptor: RunContentDescriptor) {
    RiderDotMemoryToolWindowFactory.getMainTab(project)?.putUserData(RunContentDescriptor.DESCRIPTOR_KEY, descriptor)
  }

  override fun unregisterProfilingDescriptor(project: Project) {
    RiderDotMemoryToolWindowFactory.getMainTab(project)?.putUserData(RunContentDescriptor.DESCRIPTOR_KEY, null)
  }

  override fun getExecutorNameForErrorMessages() = DotMemoryBundle.message("executor.name")
}
