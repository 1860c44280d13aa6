/*
 * Builds the performance profiler's tool window. init ties the window's icon to profiling starts
 * of the performance executor. createToolWindowContent adds one main tab, a placeholder label
 * wrapped by the licence check, and starts licence polling. Both steps are bound to the window's
 * lifetime. Other code finds the tab by its fixed id through getMainTab.
 */
package com.jetbrains.dotTrace

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.jetbrains.dotProfiler.license.CheckLicense
import com.jetbrains.dotProfiler.subscribeToStartProfilingToUpdateToolWindowIcon
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import javax.swing.JLabel

/** The performance profiler's tool window: its main tab shows the content behind the licence check. */
class RiderDotTraceToolWindowFactory : ToolWindowFactory {
  override fun init(toolWindow: ToolWindow) {
    val host = toolWindow.project.solution.dotProfilingConfigurationsHost
    // The window's current icon is handed over as the one the updates work from.
    subscribeToStartProfilingToUpdateToolWindowIcon(toolWindow.lifetime, host, ExecutorType.Performance, toolWindow.icon, toolWindow)
  }

  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val content = JLabel(DotTraceBundle.message("toolwindow.main.empty"), JLabel.CENTER)
    // The tab's display name doubles as its lookup id, so changing MAIN_TAB_ID changes where
    // getMainTab looks.
    toolWindow.contentManager.addContent(
      ContentFactory.getInstance().createContent(licensedContentWrapper(toolWindow.lifetime, content), MAIN_TAB_ID, false))
    // Polls every LICENSE_POLLING_INTERVAL_MS, 1000 ms, bound to the window's lifetime.
    CheckLicense.startPolling(toolWindow.lifetime, LICENSE_POLLING_INTERVAL_MS)
  }

  companion object {
    const val TOOL_WINDOW_ID = "Performance Profiler"
    const val MAIN_TAB_ID = "Main"
    private const val LICENSE_POLLING_INTERVAL_MS = 1000L

    /**
     * Null when the project has no tool window with this id or no tab with that name.
     */
    fun getTabContentById(project: Project, id: String): Content? =
      ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.contentManager?.findContent(id)

    fun getMainTab(project: Project): Content? = getTabContentById(project, MAIN_TAB_ID)
  }
}
