/*
 * UI tests of the plug-in, run inside TestIde: licence checks and polling, the performance
 * profiler's main tab, the process list renderer, the filter button and the memory tool window's
 * badge. Each test either touches TestIde to load the plug-in or opens a project of its own. Swing
 * state is read and changed through onEdt, and asynchronous changes are awaited with eventually.
 * FeatureUsageLogger events and help topics build up across tests, so tests compare counts taken
 * before and after an action. The cached licence value is reset to null wherever a test depends on
 * it.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.process.ProcessInfo
import com.intellij.icons.AllIcons
import com.intellij.internal.statistic.FeatureUsageLogger
import com.intellij.openapi.help.HelpManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.BadgedIcon
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.ActionLink
import com.jetbrains.dotProfiler.license.CheckLicense
import com.jetbrains.dotProfiler.license.CollectorProfilerActivationType
import com.jetbrains.dotProfiler.license.CollectorProfilerType
import com.jetbrains.dotTrace.controller.ColoredProcessCellRenderer
import com.jetbrains.dotTrace.controller.ProcessModel
import com.jetbrains.dotTrace.views.filters.FilterPopupComponent
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.model.EnumFilterButton
import com.jetbrains.rider.model.EnumFilterValue
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.OnClick
import com.jetbrains.rider.model.RdControllerProcessStatus
import com.jetbrains.rider.model.RdControllerProcessStatus.*
import com.jetbrains.rider.services.popups.RiderPopupModelHost
import icons.ReSharperIcons
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JList

class ViewsTest {
  /**
   * Pre-order walk: a panel holding a label and a button gives [panel, label, button], and a
   * non-container gives just itself.
   */
  private fun tree(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components.orEmpty().flatMap { tree(it) })

  /** What the plug-in writes to the standard error stream while [block] runs. */
  private fun stderr(block: (written: () -> String) -> Unit): String {
    // Swaps the process-wide error stream, so writes from any thread are captured; block gets a
    // function to read the text so far, and the old stream returns in finally even if block
    // throws.
    val old = System.err
    val out = ByteArrayOutputStream()
    System.setErr(PrintStream(out, true))
    try { block { out.toString() } } finally { System.setErr(old) }
    return out.toString()
  }

  @Test
  fun `the licence is refused, and a request is recorded and refused`() {
    TestIde
    // Clearing the cached value on the event dispatch thread makes isLicensed compute the answer
    // again instead of reusing an earlier result.
    onEdt { CheckLicense.getLastIsLicensedValue().set(null) }
    assertEquals(false, CheckLicense.isLicensed())
    // The cached value is updated asynchronously, so it is awaited rather than read right away.
    eventually("the last value") { CheckLicense.getLastIsLicensedValue().value == false }
    val events = FeatureUsageLogger.events.size
    val err = stderr { CheckLicense.requestLicense("m", CollectorProfilerActivationType.ToolWindow, CollectorProfilerType.Performance) }
    // One request adds exactly one usage event, with these two data keys, and writes a Licensing:
    // line to the error stream.
    assertEquals(events + 1, FeatureUsageLogger.events.size)
    assertEquals(mapOf("activation_type" to "ToolWindow", "profiler" to "Performance"), FeatureUsageLogger.events.last().data)
    assertTrue(err.contains("Licensing:"), err)
    assertEquals(false, CheckLicense.isLicensed())
  }

  @Test
  fun `the licence is polled while the lifetime lives`() {
    TestIde
    val lifetime = LifetimeDefinition()
    // Each poll is counted by its trace line, which starts with the class's fully qualified name;
    // these lines appear only while idea.log.trace is set.
    fun polls(written: String) = written.lines().count { it.startsWith("TRACE [${CheckLicense::class.java.name}]") }
    System.setProperty("idea.log.trace", "true")
    try {
      stderr { written ->
        CheckLicense.startPolling(lifetime, 1)
        eventually("20 polls") { polls(written()) >= 20 }
        lifetime.terminate()
        // The first pause lets a poll already under way finish before the baseline is taken; up to
        // 9 further polls in the next 300 ms are still accepted.
        Thread.sleep(100)
        val ended = polls(written())
        Thread.sleep(300)
        val afterwards = polls(written()) - ended
        assertTrue(afterwards < 10, "$afterwards polls after the end")
      }
    } finally {
      // Cleared in finally so later tests run without trace output.
      System.clearProperty("idea.log.trace")
    }
  }

  @Test
  fun `the profiler's main tab shows the loading, then the no-licence view, never its content`() {
    val project = TestIde.openProject()
    try {
      val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Performance Profiler")!!
      val shown = LinkedBlockingQueue<List<Component>>()
      onEdt { CheckLicense.getLastIsLicensedValue().set(null) }
      // The callback captures the Main content's components as they are when the window appears,
      // which is the loading view because the licence cache was just cleared.
      toolWindow.show { shown.put(tree(toolWindow.contentManager.findContent("Main")!!.component)) }
      val loading = shown.poll(10, TimeUnit.SECONDS)!!
      // ActionLink is itself a JButton, so plain buttons are counted with it excluded: the loading
      // view has one link and no other button.
      assertEquals(1, loading.count { it is ActionLink })
      assertEquals(0, loading.count { it is JButton && it !is ActionLink })
      val main = toolWindow.contentManager.findContent("Main")!!.component
      fun view(): List<Component> { var c = emptyList<Component>(); onEdt { c = tree(main) }; return c }
      // The no-licence view is recognised by its two plain buttons; it arrives asynchronously.
      eventually("the no-licence view") { view().count { it is JButton && it !is ActionLink } == 2 }
      val topics = HelpManager.getInstance().shownTopics.size
      // single() fails unless exactly one link exists; clicking it shows one help topic.
      onEdt { tree(main).filterIsInstance<ActionLink>().single().doClick() }
      assertEquals(topics + 1, HelpManager.getInstance().shownTopics.size)
      val events = FeatureUsageLogger.events.size
      // Clicking both buttons logs two usage events and leaves the licence refused.
      onEdt { tree(main).filter { it is JButton && it !is ActionLink }.forEach { (it as JButton).doClick() } }
      assertEquals(events + 2, FeatureUsageLogger.events.size)
      assertEquals(false, CheckLicense.isLicensed())
      // After 1.2 seconds the tab must still show the no-licence view rather than have been
      // replaced.
      Thread.sleep(1200)
      val after = view()
      assertEquals(2, after.count { it is JButton && it !is ActionLink })
      // Exact class comparison, so JLabel subclasses are allowed and only plain labels are ruled
      // out in either snapshot.
      assertTrue((loading + after).none { it.javaClass == JLabel::class.java })
    } finally {
      project.close()
    }
  }

  /**
   * One renderer is shared, and render returns it after configuring it, so its icon, fragments and
   * tooltip reflect only the latest call.
   */
  private val renderer = ColoredProcessCellRenderer()
  private val list = JList<Any?>()
  private fun render(value: Any, index: Int = 1) = renderer.also { it.getListCellRendererComponent(list, value, index, false, false) }
  private fun process(status: RdControllerProcessStatus, profiling: Boolean = true, alive: Boolean = true, critical: Boolean = false) =
    ProcessModel("app", 4242, status, profiling, alive, critical, "disk full")

  @Test
  fun `process rows show the name in bold first, then a live process with its pid, and strings as static`() {
    TestIde
    // Index 0 is the first row; it shows just the name, in bold.
    val first = render(process(Active), 0)
    assertEquals(listOf("app"), first.fragments.map { it.first })
    assertEquals(SimpleTextAttributes.STYLE_BOLD, first.fragments.single().second.style)
    // Later rows show one fragment holding the name and pid 4242, under a fading animation that
    // wraps StartRecording.
    val row = render(process(Active))
    assertSame(ReSharperIcons.DotProfiler.StartRecording, (row.icon as AnimatedIcon.Fading).icon)
    val (text, attributes) = row.fragments.single()
    assertTrue(text.contains("app") && text.contains("4242"), text)
    // Masking with STYLE_STRIKEOUT isolates that flag; 0 means the text is not struck out.
    assertEquals(0, attributes.style and SimpleTextAttributes.STYLE_STRIKEOUT)
    val string = render("All processes")
    assertSame(AllIcons.Nodes.Static, string.icon)
    assertEquals(listOf("All processes"), string.fragments.map { it.first })
  }

  @Test
  fun `the status picks the row's icon and a dead process is struck out`() {
    TestIde
    // An erroneous process gets the Error icon when critical and Warning otherwise; both show the
    // error text as tooltip.
    val error = render(process(Errorneous, critical = true))
    assertSame(AllIcons.General.Error, error.icon)
    assertEquals("disk full", error.toolTipText)
    val warning = render(process(Errorneous))
    assertSame(AllIcons.General.Warning, warning.icon)
    assertEquals("disk full", warning.toolTipText)
    assertSame(AllIcons.Actions.MenuSaveall, (render(process(IsFlushing)).icon as AnimatedIcon.Fading).icon)
    assertTrue(render(process(IsTerminating)).icon is AnimatedIcon.FS)
    // A process that is not profiling gets InactiveProcess and no tooltip.
    val inactive = render(process(Active, profiling = false))
    assertSame(ReSharperIcons.DotProfiler.InactiveProcess, inactive.icon)
    assertNull(inactive.toolTipText)
    val dead = render(process(Active, alive = false))
    assertNotEquals(0, dead.fragments.single().second.style and SimpleTextAttributes.STYLE_STRIKEOUT)
  }

  /**
   * Builds a model named Thread with tooltip "tip" and the given value; initUi is called before
   * the component is used. Without a project argument, each call opens a new one.
   */
  private fun filter(value: String, bold: Boolean, showsPopup: Boolean, project: Project = TestIde.openProject()): Pair<EnumFilterButton, FilterPopupComponent> {
    val model = EnumFilterButton("Thread", project.name, showsPopup).apply { tooltip.value = "tip" }
    model.appliedValue.set(EnumFilterValue(value, bold))
    return model to FilterPopupComponent(LifetimeDefinition(), model).also { it.initUi() }
  }

  @Test
  fun `a filter shows its value and opens its popup at its anchor`() {
    val project = TestIde.openProject()
    val (model, component) = filter("Main", true, true, project)
    val clicks = LinkedBlockingQueue<OnClick>()
    model.onClick.advise(LifetimeDefinition()) { clicks.put(it) }
    assertTrue(component.isVisible)
    assertTrue(component.shownText.endsWith("Main"), component.shownText)
    assertEquals("tip", component.toolTipText)
    component.click()
    // A click sends an OnClick whose anchor id is registered with the project's popup host and
    // maps to this component.
    val anchor = clicks.poll()!!.anchorId!!
    assertSame(component, RiderPopupModelHost.getInstance(project).anchors[anchor])
    // reset sends a second OnClick, with no anchor.
    onEdt { component.reset() }
    assertNull(clicks.poll()!!.anchorId)
    // A new applied value updates the shown text without calling initUi again.
    model.appliedValue.set(EnumFilterValue("Worker", true))
    assertTrue(component.shownText.endsWith("Worker"), component.shownText)
  }

  @Test
  fun `a long value is shortened to 30 characters, with the full value as tooltip`() {
    // 43 characters; the shown text may be at most 8 + 30 = 38 characters and must keep the first
    // 20.
    val long = "A thread with a rather long name of its own"
    val (_, component) = filter(long, true, true)
    val shown = component.shownText
    assertFalse(shown.contains(long), shown)
    assertTrue(shown.contains(long.take(20)), shown)
    assertTrue(shown.length <= "Thread: ".length + 30, shown)
    assertEquals(long, component.toolTipText)
  }

  @Test
  fun `without a popup a filter hides unless a value is selected, and a click does nothing`() {
    // Without a popup and with a value that is not bold, the filter is hidden; with a popup it
    // shows whatever the value is.
    assertFalse(filter("Main", false, false).second.isVisible)
    assertTrue(filter("Main", false, true).second.isVisible)
    val (model, component) = filter("Main", true, false)
    assertTrue(component.isVisible)
    val clicks = LinkedBlockingQueue<OnClick>()
    model.onClick.advise(LifetimeDefinition()) { clicks.put(it) }
    // Without a popup, clicking sends no OnClick.
    component.click()
    assertNull(clicks.poll())
  }

  @Test
  fun `the memory profiler's tool window is badged while its session runs`() {
    val project = TestIde.openProject()
    val windows = ToolWindowManager.getInstance(project)
    val memory = windows.getToolWindow("Memory Profiler")!!
    val performance = windows.getToolWindow("Performance Profiler")!!
    val (memoryIcon, performanceIcon) = memory.icon to performance.icon
    // A real process gives the attach request a live pid to follow.
    val process = ProcessBuilder("sleep", "30").start()
    try {
      onEdt { ProcessInfo(process.pid().toInt(), "", "sleep", "").attachProfiler(project, view("m", ExecutorType.Memory), ExecutorType.Memory) }
      // The badge wraps the original icon instance, so identity is checked; the performance window
      // keeps its own icon.
      eventually("the badge") { (memory.icon as? BadgedIcon)?.icon === memoryIcon }
      assertFalse(project.host.canStartProfiling.value)
      assertSame(performanceIcon, performance.icon)
    } finally {
      // Ending the process ends the session; once the host is idle, both windows show their
      // original icons again.
      process.destroy()
    }
    project.awaitIdle()
    assertSame(memoryIcon, memory.icon)
    assertSame(performanceIcon, performance.icon)
    project.close()
  }
}
