// Stand-in for the IDE: tool windows, their contents and the tool window manager.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import javax.swing.Icon
import javax.swing.JFrame
import javax.swing.SwingUtilities

interface ToolWindowFactory {
  /** Called once the tool window is registered, before it has any content. */
  fun init(toolWindow: ToolWindow) {}
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindow(val id: String, val project: Project, icon: Icon, private val factory: ToolWindowFactory) {
  val contentManager = ContentManager()
  /** Lives while the tool window stays registered. */
  val lifetime: LifetimeDefinition = project.projectLifetime.createNested()
  @Volatile var icon: Icon = icon
    private set
  @Volatile var isVisible = false
    private set
  private var frame: JFrame? = null

  fun setIcon(icon: Icon) { this.icon = icon }

  /** Shows the tool window, creating its content on the first show, then runs [onShown]. */
  fun show(onShown: Runnable? = null) = SwingUtilities.invokeLater {
    if (contentManager.contents.isEmpty()) factory.createToolWindowContent(project, this)
    isVisible = true
    if (!java.awt.GraphicsEnvironment.isHeadless()) {
      val window = frame ?: JFrame(id).also { frame = it }
      window.contentPane.removeAll()
      contentManager.contents.firstOrNull()?.let { window.contentPane.add(it.component) }
      window.setSize(640, 360)
      window.isVisible = true
    }
    onShown?.run()
  }
}

class ToolWindowManager private constructor(private val project: Project) {
  private val toolWindows = java.util.concurrent.ConcurrentHashMap<String, ToolWindow>()

  fun registerToolWindow(id: String, icon: Icon, factory: ToolWindowFactory): ToolWindow =
    ToolWindow(id, project, icon, factory).also { toolWindows[id] = it; factory.init(it) }

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  val toolWindowIds: Set<String> get() = toolWindows.keys

  companion object {
    private val managers = java.util.WeakHashMap<Project, ToolWindowManager>()
    fun getInstance(project: Project) = synchronized(managers) { managers.getOrPut(project) { ToolWindowManager(project) } }
  }
}
