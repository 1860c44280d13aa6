/*
 * Memory attach run state: rather than building a request from the environment, it returns the
 * attach request it was created with.
 */
package com.jetbrains.dotMemory.run.configurations

import com.intellij.execution.runners.ExecutionEnvironment
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerRunProfileStateBase
import com.jetbrains.rider.model.DotAttachRequest
import com.jetbrains.rider.model.ExecutorType

/** Attaches the memory profiler to a live process. */
class DotMemoryAttachProfileState(private val request: DotAttachRequest) : DotProfilerRunProfileStateBase(ExecutorType.Memory) {
  override suspend fun prepareProfileRequest(environment: ExecutionEnvironment) = request
}
