// Stand-in for the IDE's .NET layer: whether the IDE integrates the profilers fully here.
package com.jetbrains.rider

object RiderEnvironment {
  /** Full integration needs the profilers' .NET side in the IDE; the host sets it. */
  @Volatile var isProfilerIntegrated: Boolean = true
}
