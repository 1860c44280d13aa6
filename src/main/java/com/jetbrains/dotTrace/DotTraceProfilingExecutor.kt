/*
 * Performance profiling executor, tied to the performance tool window and shown with the
 * performance profiler icon.
 */
package com.jetbrains.dotTrace

import com.jetbrains.dotProfiler.DotProfilerExecutor
import com.jetbrains.rider.model.ExecutorType
import icons.ReSharperIcons

class DotTraceProfilingExecutor : DotProfilerExecutor(ExecutorType.Performance) {
  override val toolWindowId = RiderDotTraceToolWindowFactory.TOOL_WINDOW_ID
  override val icon = ReSharperIcons.DotProfiler.PerformanceProfiler
}
