/*
 * Profiler runner for the performance executor: it accepts only that executor's id. It keeps the
 * running session's descriptor on the performance tool window's main tab and clears it on
 * unregister.
 */
package com.jetbrains.dotTrace

import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.DotProfilerRunner
import com.jetbrains.dotProfiler.id
import com.jetbrains.rider.model.ExecutorType

/** Runs performance profiling; the session's descriptor stays in the tool window's main tab while it runs. */
class DotTraceProfilerRunner : DotProfilerRunner() {
  override fun canHandle(executorId: String) = executorId == ExecutorType.Performance.id

  override fun registerProfilingDescriptor(project: Project, descriptor: RunContentDescriptor) {
    // When the tool window or its main tab is absent, the descriptor is stored nowhere.
    RiderDotTraceToolWindowFactory.getMainTab(project)?.putUserData(RunContentDescriptor.DESCRIPTOR_KEY, descriptor)
  }

  override fun unregisterProfilingDescriptor(project: Project) {
    RiderDotTraceToolWindowFactory.getMainTab(project)?.putUserData(RunContentDescriptor.DESCRIPTOR_KEY, null)
  }

  /**
   * The executor's name in error messages comes from the bundle.
   */
  override fun getExecutorNameForErrorMessages() = DotTraceBundle.message("executor.name")
}
