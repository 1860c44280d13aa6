/*
 * Base executor for one profiler type. Its id is the executor type's id, which runners such as the
 * memory runner compare in canHandle. Profiled run states are created with the same executor type,
 * and profilingStarted logs a usage event tagged with that type's name.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.Executor
import com.intellij.internal.statistic.FeatureUsageLogger
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerRunProfileState
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.run.configurations.DotProfilerArgument
import com.jetbrains.rider.run.configurations.ProfilerStateProvider

/** The executor of one profiler: run configurations run under it are profiled. */
abstract class DotProfilerExecutor(val executorType: ExecutorType) : Executor(), ProfilerStateProvider {
  override val id: String get() = executorType.id

  override fun createProfilerState(argument: suspend () -> DotProfilerArgument) = DotProfilerRunProfileState(executorType, argument)

  fun profilingStarted() = FeatureUsageLogger.log("dotprofiler", "profiling.started", mapOf("executor" to executorType.name))
}
