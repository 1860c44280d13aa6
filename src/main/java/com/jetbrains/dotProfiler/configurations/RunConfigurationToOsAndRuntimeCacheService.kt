/*
 * Caches the OS and runtime the backend resolves for each run configuration. get returns at once:
 * either the cached value, or null after launching a resolve on the protocol scheduler.
 * getOrResolve suspends until the backend answers, then stores the answer in updates, which
 * listeners can watch. getOrThrow is only for callers that already know a value is cached.
 */
package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.RunConfigurationRuntimeRequest
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.protocol.protocol
import com.jetbrains.rider.run.configurations.DotNetRunConfiguration
import java.util.concurrent.ConcurrentHashMap

/** Keeps each run configuration's OS and runtime, as the backend resolves them. */
@Service(Service.Level.PROJECT)
class RunConfigurationToOsAndRuntimeCacheService(private val project: Project) {
  /**
   * Observable map of resolved values; this class adds entries but never removes them.
   */
  val updates = ViewableMap<RunConfiguration, OsAndRuntime>()
  /**
   * Configurations with a get-launched resolve in flight, so repeated get calls launch only one.
   * The key is cleared when the request ends, so a failed resolve is tried again on the next get.
   */
  private val resolving = ConcurrentHashMap.newKeySet<RunConfiguration>()

  /** The known OS and runtime; when not known yet, resolving starts on the protocol's thread, where the updates come. */
  operator fun get(configuration: RunConfiguration): OsAndRuntime? {
    updates[configuration]?.let { return it }
    // add returns false when the key is already present, which is what stops a second launch; the
    // launch is tied to the project's lifetime.
    if (resolving.add(configuration)) project.lifetime.launch(project.protocol.scheduler) { getOrResolve(configuration) }
    return null
  }

  /**
   * Throws IllegalStateException through error when nothing is cached yet; it never starts a
   * resolve.
   */
  fun getOrThrow(configuration: RunConfiguration): OsAndRuntime =
    updates[configuration] ?: error("The OS and runtime of ${configuration.name} are not known yet")

  suspend fun getOrResolve(configuration: RunConfiguration): OsAndRuntime {
    updates[configuration]?.let { return it }
    // Only .NET run configurations carry a target framework; any other run configuration sends a
    // null framework.
    val request = RunConfigurationRuntimeRequest((configuration as? DotNetRunConfiguration)?.targetFramework)
    try {
      // The answer is cached before it is returned, so later get calls return it without a
      // request.
      return project.solution.dotProfilingConfigurationsHost.resolveOsAndRuntime.startSuspending(request).also { updates[configuration] = it }
    } finally {
      // In finally, so a failure or a cancellation also clears the in-flight mark.
      resolving.remove(configuration)
    }
  }

  companion object {
    fun getInstance(project: Project): RunConfigurationToOsAndRuntimeCacheService = project.service()
  }
}
