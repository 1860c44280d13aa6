/*
 * Memory profiling executor: ties the Memory executor type to the memory tool window's id and the
 * memory profiler icon.
 */
package com.jetbrains.dotMemory

import com.jetbrains.dotProfiler.DotProfilerExecutor
import com.jetbrains.rider.model.ExecutorType
import icons.ReSharperIcons

class DotMemoryProfilingExecutor : DotProfilerExecutor(ExecutorType.Memory) {
  override val toolWindowId = RiderDotMemoryToolWindowFactory.TOOL_WINDOW_ID
  override val icon = ReSharperIcons.DotProfiler.MemoryProfiler
}
