/*
 * Test harness: the first access to TestIde loads the plug-in and hooks popup and dialog display,
 * so each one shown is queued for nextPopup and nextDialog. openProject empties both queues first,
 * so a test only sees what its own project shows. The top-level helpers seed backend
 * configurations, build run configurations around a generated shell script, record refused
 * requests, and wait on asynchronous state or the event dispatch thread.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.ide.plugins.IdeHost
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rd.util.reactive.RdFault
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.DotRequest
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.IconModel
import com.jetbrains.rider.model.OperatingSystem
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.RuntimeKind
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.run.configurations.DotNetRunConfiguration
import com.jetbrains.rider.run.configurations.ExeAndProjArgument
import org.junit.jupiter.api.Assertions.fail
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

/** The stand-in IDE with the plug-in loaded from its plugin.xml, as the example starts it. */
object TestIde {
  val core = OsAndRuntime(OperatingSystem.Linux, RuntimeKind.Core)
  private var projects = 0
  /**
   * Unbounded, so the onShown hooks never block the thread that shows a popup or dialog; tests
   * take them in the order they were shown.
   */
  val popups = LinkedBlockingQueue<ListPopup>()
  val dialogs = LinkedBlockingQueue<DialogWrapper>()

  /**
   * Runs once, on first access, which is why several tests start with a bare TestIde statement;
   * the hooks are set only after the plug-in has loaded.
   */
  init {
    IdeHost.loadPlugin()
    JBPopupFactory.getInstance().onShown = { popups.put(it) }
    DialogWrapper.onShown = { dialogs.put(it) }
  }

  fun openProject(): Project {
    popups.clear()
    dialogs.clear()
    return IdeHost.openProject("test-${projects++}")
  }

  /**
   * poll gives null after 10 seconds and fail then throws, so callers get a popup or a failed
   * test, never null.
   */
  fun nextPopup(): ListPopup = popups.poll(10, TimeUnit.SECONDS) ?: fail("No popup was shown")
  fun nextDialog(): DialogWrapper = dialogs.poll(10, TimeUnit.SECONDS) ?: fail("No dialog was shown")
}

val Project.host: DotProfilingConfigurationsHost get() = solution.dotProfilingConfigurationsHost

/**
 * The id is also the name and icon name: view("m", ExecutorType.Memory) gives id, name and icon
 * "m", memory type, available.
 */
fun view(id: String, type: ExecutorType = ExecutorType.Performance, available: Boolean = true) =
  ConfigurationView(ConfigurationId(id), id, IconModel(id), type, available)

/** Gives the backend these configurations for [osAndRuntime], as its saved settings hold them. */
fun Project.configure(osAndRuntime: OsAndRuntime, vararg views: ConfigurationView, active: String? = null) {
  host.configurations[osAndRuntime] = views.toList()
  active?.let { host.activeConfigurations[osAndRuntime] = ConfigurationId(it) }
}

/** A program that writes its working directory and arguments to `out`, then runs for [seconds]. */
fun program(seconds: Double = 1.0): File {
  val dir = Files.createTempDirectory("program").toFile()
  return File(dir, "program.sh").apply {
    // Kotlin fills in $seconds, while \$ keeps $PWD and $* for the shell; run from /tmp/p with "a
    // b", the script writes "/tmp/p|a b" to out in that directory.
    writeText("#!/bin/sh\necho \"\$PWD|\$*\" > out\nsleep $seconds\n")
    setExecutable(true)
  }
}

/**
 * The working directory is the script's own folder, so out lands next to program.sh; the settings
 * are registered with RunManager before being returned.
 */
fun Project.runConfiguration(name: String, program: File, arguments: String = "", framework: String? = "net8.0", profiling: Boolean = true) =
  RunnerAndConfigurationSettings(DotNetRunConfiguration(this, name, ExeAndProjArgument(program.path, program.parent, arguments), framework, profiling))
    .also { RunManager.getInstance(this).addConfiguration(it) }

fun eventually(what: String, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  while (!condition()) {
    // Before failing, it prints the stacks of threads named AWT…, so a timeout shows what holds
    // the event dispatch thread.
    if (System.currentTimeMillis() > end) { Thread.getAllStackTraces().filter { it.key.name.startsWith("AWT") }.forEach { println("DUMP " + it.key.name + it.value.joinToString("\n  ")) }; fail<Unit>("Timed out waiting for $what") }
    Thread.sleep(20)
  }
}

fun onEdt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

/** Waits until the backend runs no session. */
fun Project.awaitIdle() = eventually("the session to end") { host.canStartProfiling.value }

/** Records the requests that reach the backend, which then refuses them. */
fun Project.recordRequests(): List<DotRequest> {
  val requests = CopyOnWriteArrayList<DotRequest>()
  // Replaces the backend's own startSession handler, so later requests are kept, then fail with
  // RdFault, and no session starts; the list is copy-on-write because the handler may add to it
  // while the test reads.
  host.startSession.set { _, request -> requests += request; throw RdFault("recorded") }
  return requests
}
