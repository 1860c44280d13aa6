/*
 * Run state for attaching the performance profiler to a process. The attach request is fixed when
 * the state is made and is returned unchanged for any environment.
 */
package com.jetbrains.dotTrace.run.configurations

import com.intellij.execution.runners.ExecutionEnvironment
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerRunProfileStateBase
import com.jetbrains.rider.model.DotAttachRequest
import com.jetbrains.rider.model.ExecutorType

/** Attaches the performance profiler to a live process. */
class DotTraceAttachProfileState(private val request: DotAttachRequest) : DotProfilerRunProfileStateBase(ExecutorType.Performance) {
  override suspend fun prepareProfileRequest(environment: ExecutionEnvironment) = request
}
