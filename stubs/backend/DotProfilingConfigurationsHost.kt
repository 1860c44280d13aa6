// Stand-in for the profilers' .NET side (the backend, with the profiler engine, is not here).
// It holds the profiling configurations that its caller gives it, answers a pid from the OS's
// process table, resolves a run configuration's OS and runtime from its target framework, and
// runs one session at a time: a profile request starts the program (without any profiler), an
// attach request follows a live pid; the session ends when that process ends.
package com.jetbrains.rider.model

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.RdCall
import com.jetbrains.rd.util.reactive.RdFault
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rider.projectView.Solution
import java.io.File

val Solution.dotProfilingConfigurationsHost: DotProfilingConfigurationsHost get() = profilingHost

class DotProfilingConfigurationsHost {
  val canStartProfiling: IProperty<Boolean> = Property(true)
  val currentExecutorType = OptProperty<ExecutorType>()
  val configurations = ViewableMap<OsAndRuntime, List<ConfigurationView>>()
  val activeConfigurations = ViewableMap<OsAndRuntime, ConfigurationId>()
  val allMemoryAttachConfigurations = OptProperty<List<ConfigurationView>>()
  val allProfileTestsConfigurations = OptProperty<List<ConfigurationView>>()
  val activeProfileTestsConfiguration: IProperty<ConfigurationId?> = Property(null)
  val requestSingleProcess = RdCall<Int, DotProcessInfo?>()
  val resolveOsAndRuntime = RdCall<RunConfigurationRuntimeRequest, OsAndRuntime>()
  val startSession = RdCall<DotRequest, Unit>()
  val stopSession = Signal<Unit>()

  private class Session(val process: ProcessHandle, val started: Process?)
  @Volatile private var session: Session? = null

  init {
    requestSingleProcess.set { _, pid ->
      ProcessHandle.of(pid.toLong()).orElse(null)?.takeIf { it.isAlive }?.let { process ->
        val info = process.info()
        val applying = allMemoryAttachConfigurations.valueOrNull.orEmpty().filter { it.isAvailable }.map { it.id }
        DotProcessInfo(pid, File(info.command().orElse("pid $pid")).name, info.commandLine().orElse(""), applying)
      }
    }
    resolveOsAndRuntime.set { _, request -> osAndRuntimeOf(request.targetFramework) }
    startSession.set { _, request -> start(request) }
    stopSession.advise(com.jetbrains.rd.util.lifetime.Lifetime.Eternal) { stop() }
  }

  private fun osAndRuntimeOf(targetFramework: String?): OsAndRuntime {
    val os = System.getProperty("os.name").lowercase().let {
      when {
        it.startsWith("windows") -> OperatingSystem.Windows
        it.startsWith("mac") -> OperatingSystem.MacOs
        else -> OperatingSystem.Linux
      }
    }
    val framework = targetFramework?.lowercase() ?: return OsAndRuntime(OperatingSystem.NotSupported, RuntimeKind.NotSupported)
    return when {
      Regex("net4\\d*(\\.\\d+)*").matches(framework) ->
        OsAndRuntime(os, if (os == OperatingSystem.Windows) RuntimeKind.Framework else RuntimeKind.Mono)
      Regex("netcoreapp\\d+(\\.\\d+)*|net([5-9]|\\d\\d+)\\.\\d+(-\\w+)?").matches(framework) -> OsAndRuntime(os, RuntimeKind.Core)
      else -> OsAndRuntime(OperatingSystem.NotSupported, RuntimeKind.NotSupported)
    }
  }

  @Synchronized
  private fun start(request: DotRequest) {
    if (session != null) throw RdFault("A profiling session is already running")
    val next = when (request) {
      is ExeAndProjProfileRequest -> {
        val command = listOf(request.path) + request.arguments.split(' ').filter { it.isNotBlank() }
        val builder = ProcessBuilder(command).directory(File(request.workDir)).inheritIO()
        builder.environment().putAll(request.environmentVariables)
        val process = try { builder.start() } catch (e: java.io.IOException) { throw RdFault("Cannot start ${request.path}: ${e.message}") }
        Session(process.toHandle(), process)
      }
      is DotAttachRequest -> Session(live(request.pid), null)
      is UnityProfileRequest -> Session(live(request.pid), null)
      else -> throw RdFault("${request.javaClass.simpleName} cannot be profiled on this machine")
    }
    session = next
    currentExecutorType.set(request.configurationView.executorType)
    canStartProfiling.value = false
    println("Backend: ${request.configurationView.executorType} session '${request.configurationView.name}' on pid ${next.process.pid()}")
    next.process.onExit().thenRun { end(next) }
  }

  private fun live(pid: Int): ProcessHandle =
    ProcessHandle.of(pid.toLong()).orElse(null)?.takeIf { it.isAlive } ?: throw RdFault("No process with pid $pid")

  private fun stop() {
    val current = session ?: return
    if (current.started != null) current.process.destroy() else end(current)
  }

  @Synchronized
  private fun end(ended: Session) {
    if (session !== ended) return
    session = null
    println("Backend: the session on pid ${ended.process.pid()} ended")
    canStartProfiling.value = true
  }
}
