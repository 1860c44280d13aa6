/*
 * Integration tests for attaching the memory profiler to live processes: direct attach, stopping a
 * running session before attaching, and the double-click action of the memory tool window. Tests
 * start real sleep processes through the sleep helper. cleanUp destroys those processes, clears
 * the scripted dialog answers and restores the integration flag a test may change. answer scripts
 * the Yes/No dialog and records each dialog's title in asked, so tests can check whether a
 * question was put.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.process.ProcessInfo
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.MapDataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.dotCommon.externalAppToolWindow.actions.BaseRemoteAction
import com.jetbrains.dotMemory.RiderDotMemoryToolWindowFactory
import com.jetbrains.dotProfiler.configurations.LastUsedAttachConfiguration
import com.jetbrains.rd.ide.model.DotMemoryRiderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.RiderEnvironment
import com.jetbrains.rider.model.ExecutorType.Memory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import javax.swing.JPanel

class AttachTest {
  /**
   * Captured when the test instance is built, so cleanUp can restore it after a test flips it.
   */
  private val integrated = RiderEnvironment.isProfilerIntegrated
  private val processes = mutableListOf<Process>()
  /**
   * Titles of the answered dialogs, in order.
   */
  private val asked = mutableListOf<String>()

  @AfterEach
  fun cleanUp() {
    // Each process sleeps for 30 s, so without this it would outlive the test.
    processes.forEach { it.destroy() }
    // Clearing the answerer keeps a scripted answer from leaking into the next test.
    Messages.answerer = null
    RiderEnvironment.isProfilerIntegrated = integrated
  }

  @Test
  fun `attaching remembers the configuration and profiles the process until it ends`() {
    val project = TestIde.openProject()
    val process = sleep()
    val config = view("mem", Memory)
    onEdt { process.info.attachProfiler(project, config, Memory) }
    // Checked right after attach returns: the configuration is remembered before the session is
    // seen to start.
    assertSame(config, LastUsedAttachConfiguration.getInstance(project).selectedConfiguration)
    // canStartProfiling turns false while a session holds the backend, which is how the test sees
    // the start.
    eventually("the session to start") { !project.host.canStartProfiling.value }
    assertEquals(Memory, project.host.currentExecutorType.valueOrNull)
    // After 300 ms the session must still hold the backend, because the target sleeps for 30 s.
    Thread.sleep(300)
    assertFalse(project.host.canStartProfiling.value)
    // Ending the target lets the session end before the test waits for idle.
    process.destroy()
    project.awaitIdle()
  }

  @Test
  fun `stopping the current session attaches at once when the backend is idle, even if an ended session's tab still holds its descriptor`() {
    val project = TestIde.openProject()
    // A descriptor left on the memory main tab stands for a session that has ended while the
    // backend stays free.
    ToolWindowManager.getInstance(project).getToolWindow(RiderDotMemoryToolWindowFactory.TOOL_WINDOW_ID)!!.show {
      RiderDotMemoryToolWindowFactory.getMainTab(project)!!.putUserData(RunContentDescriptor.DESCRIPTOR_KEY, RunContentDescriptor(null, null, JPanel(), "ended", null))
    }
    eventually("the ended session's descriptor") { project.descriptor != null }
    // Yes is scripted, but asked must stay empty: this case must not show a dialog.
    answer(Messages.YES)
    val launched = mutableListOf<Boolean>()
    // The callback records canStartProfiling at the moment it runs, so true shows it ran against a
    // free backend.
    onEdt { stopCurrentSessionAndAttach("Stop?", "Stop it?", project, Lifetime.Eternal) { launched += project.host.canStartProfiling.value } }
    // Exactly one launch, and it happened by the time onEdt returned.
    assertEquals(listOf(true), launched)
    assertEquals(emptyList<String>(), asked)
  }

  @Test
  fun `a shown session is asked about, No leaves it and Yes stops it and attaches once the backend can start`() {
    val project = TestIde.openProject()
    val process = sleep()
    onEdt { process.info.attachProfiler(project, view("mem", Memory), Memory) }
    // The visible descriptor is what makes stopCurrentSessionAndAttach ask before stopping.
    eventually("the session's descriptor") { project.descriptor != null }
    val descriptor = project.descriptor
    val launched = mutableListOf<Boolean>()
    val attach = { onEdt { stopCurrentSessionAndAttach("Stop?", "Stop it?", project, Lifetime.Eternal) { launched += project.host.canStartProfiling.value } } }

    // No: the question is asked once, nothing launches, and the session keeps both the backend and
    // its descriptor.
    answer(Messages.NO)
    attach()
    assertEquals(listOf("Stop?"), asked)
    assertEquals(emptyList<Boolean>(), launched)
    assertFalse(project.host.canStartProfiling.value)
    assertSame(descriptor, project.descriptor)

    // Yes: the question is asked again, and the callback runs once with the backend already free,
    // so the stop came first.
    answer(Messages.YES)
    attach()
    assertEquals(listOf("Stop?", "Stop?"), asked)
    assertEquals(listOf(true), launched)
    // The stopped session's descriptor is then removed from the tab.
    eventually("the descriptor to go") { project.descriptor == null }
  }

  @Test
  fun `a double click offers the applying memory attach configurations, last used first, and attaches with the chosen one`() {
    val project = TestIde.openProject()
    val process = sleep()
    // The middle configuration is unavailable; b, at index 2, is set as last used.
    val configs = listOf(view("a", Memory), view("off", Memory, available = false), view("b", Memory))
    project.host.allMemoryAttachConfigurations.set(configs)
    LastUsedAttachConfiguration.getInstance(project).setSelectedConfiguration(configs[2])
    doubleClick(project, process.pid().toInt())
    val popup = TestIde.nextPopup()
    assertEquals("Attach to ${process.pid()} (sleep)", popup.title)
    // Unavailable off is left out and last-used b leads, so the order is b then a.
    assertEquals(listOf("b", "a"), popup.texts)
    // Index 1 is a, which then becomes the last used configuration.
    onEdt { popup.choose(1) }
    assertSame(configs[0], LastUsedAttachConfiguration.getInstance(project).selectedConfiguration)
    eventually("the session to start") { !project.host.canStartProfiling.value }
    assertEquals(Memory, project.host.currentExecutorType.valueOrNull)
    process.destroy()
    project.awaitIdle()
  }

  @Test
  fun `a double click shows nothing without full integration, a selected pid, a live pid or a memory attach configuration`() {
    val project = TestIde.openProject()
    val pid = sleep().pid().toInt()
    // true exits at once, and waitFor makes sure it has ended before its pid is used.
    val ended = ProcessBuilder("true").start().apply { waitFor() }.pid().toInt()
    project.host.allMemoryAttachConfigurations.set(listOf(view("a", Memory)))

    // Each case changes one condition and restores it before the next, so only that condition can
    // explain the missing popup.
    RiderEnvironment.isProfilerIntegrated = false
    doubleClick(project, pid)
    assertNoPopup("without full integration")
    RiderEnvironment.isProfilerIntegrated = integrated

    doubleClick(project, null)
    assertNoPopup("without a selected pid")
    doubleClick(project, ended)
    assertNoPopup("for a finished process")

    // Last case: a live pid, but no memory attach configuration.
    project.host.allMemoryAttachConfigurations.set(emptyList())
    doubleClick(project, pid)
    assertNoPopup("without a memory attach configuration")
    // None of the cases may have started a session.
    assertTrue(project.host.canStartProfiling.value)
  }

  /**
   * Sleeps 30 s, longer than any test needs; cleanUp kills it early.
   */
  private fun sleep() = ProcessBuilder("sleep", "30").start().also { processes += it }

  /**
   * Builds the ProcessInfo the attach call takes: pid, command line, name and arguments.
   */
  private val Process.info get() = ProcessInfo(pid().toInt(), "sleep 30", "sleep", "30")

  /**
   * Null when the memory tool window has no main tab or the tab holds no descriptor.
   */
  private val Project.descriptor get() = RiderDotMemoryToolWindowFactory.getMainTab(this)?.getUserData(RunContentDescriptor.DESCRIPTOR_KEY)

  private fun answer(answer: Int) {
    // Each dialog records its title and gets the scripted answer; the message text is ignored.
    Messages.answerer = { title, _ -> asked += title; answer }
  }

  /**
   * Builds the data the double-click action reads: the project, a new window id, a remote model
   * whose selected pid may be null, and an eternal process lifetime.
   */
  private fun doubleClick(project: Project, pid: Int?) {
    val model = DotMemoryRiderModel().apply { selectedProcessId.value = pid }
    val context = MapDataContext(mapOf(CommonDataKeys.PROJECT to project, BaseRemoteAction.WINDOW_ID to UUID.randomUUID(),
      BaseRemoteAction.REMOTE_MODEL to model, BaseRemoteAction.PROCESS_LIFETIME to Lifetime.Eternal))
    onEdt { ActionManager.getAction("DotMemory.DoubleClickAttachAction")!!.actionPerformed(AnActionEvent(context, Presentation())) }
  }

  private fun assertNoPopup(case: String) {
    // A popup would appear asynchronously, so the test waits 500 ms before checking that none
    // came.
    Thread.sleep(500)
    assertTrue(TestIde.popups.isEmpty(), "a popup showed $case")
  }
}
