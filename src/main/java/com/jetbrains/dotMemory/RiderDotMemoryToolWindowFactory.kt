/*
 * Builds the memory profiler's tool window. init subscribes the window's icon to the backend's
 * profiling starts for the Memory executor, over the window's lifetime. createToolWindowContent
 * adds one tab, named Main, that holds a centered placeholder label. That tab name is how
 * getMainTab finds it, so the memory runner can attach session descriptors to it.
 */
package com.jetbrains.dotMemory

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.jetbrains.dotProfiler.subscribeToStartProfilingToUpdateToolWindowIcon
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import javax.swing.JLabel

/** The memory profiler's tool window and its main tab. */
class RiderDotMemoryToolWindowFactory : ToolWindowFactory {
  override fun init(toolWindow: ToolWindow) {
    val host = toolWindow.project.solution.dotProfilingConfigurationsHost
    subscribeToStartProfilingToUpdateToolWindowIcon(toolWindow.lifetime, host, ExecutorType.Memory, toolWindow.icon, toolWindow)
  }

  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val content = JLabel(DotMemoryBundle.message("toolwindow.main.empty"), JLabel.CENTER)
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(content, MAIN_TAB_ID, false))
  }

  companion object {
    const val TOOL_WINDOW_ID = "Memory Profiler"
    private const val MAIN_TAB_ID = "Main"

    /**
     * Null when the tool window is not registered or has no tab named Main.
     */
    fun getMainTab(project: Project): Content? =
      ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.contentManager?.findContent(MAIN_TAB_ID)
  }
}
