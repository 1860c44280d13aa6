/*
 * Full integration when the environment reports the profiler as integrated, otherwise standalone.
 */
package com.jetbrains.dotProfiler

import com.jetbrains.rider.RiderEnvironment

object RiderDotProfilingService {
  val availability: IntegrationLevel
    get() = if (RiderEnvironment.isProfilerIntegrated) IntegrationLevel.Full else IntegrationLevel.Standalone
}
