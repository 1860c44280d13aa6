// Stand-in for the IDE itself: it loads a plug-in's descriptor (META-INF/plugin.xml), registers
// the plug-in's executors, runners and actions, and opens projects with the plug-in's tool
// windows and project listeners.
package com.intellij.ide.plugins

import com.intellij.execution.Executor
import com.intellij.execution.RunManager
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic
import org.w3c.dom.Element
import javax.swing.Icon
import javax.xml.parsers.DocumentBuilderFactory

object IdeHost {
  private class ToolWindowEntry(val id: String, val factoryClass: String, val icon: Icon)
  private class ListenerEntry(val listenerClass: String, val topic: String)

  private val toolWindows = ArrayList<ToolWindowEntry>()
  private val projectListeners = ArrayList<ListenerEntry>()
  private var loaded = false

  /** Loads the descriptor from the class path once and returns what it registered. */
  @Synchronized
  fun loadPlugin(): List<String> {
    val report = ArrayList<String>()
    if (loaded) return report
    loaded = true
    // Only the first plugin.xml on the class path is read, so one plug-in is loaded, unlike the
    // IDE, which loads every installed plug-in.
    val url = javaClass.classLoader.getResource("META-INF/plugin.xml") ?: error("No META-INF/plugin.xml on the class path")
    val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    for (element in root.children("extensions").flatMap { it.children() }) {
      when (element.tagName) {
        "executor" -> Executor.EXECUTOR_EXTENSION_NAME.register(create(element.getAttribute("implementation")))
        "programRunner" -> ProgramRunner.PROGRAM_RUNNER_EP.register(create(element.getAttribute("implementation")))
        "toolWindow" -> toolWindows += ToolWindowEntry(element.getAttribute("id"), element.getAttribute("factoryClass"), icon(element.getAttribute("icon")))
        else -> continue
      }
      report += "${element.tagName}: ${element.getAttribute("implementation").ifEmpty { element.getAttribute("id") }}"
    }
    for (element in root.children("projectListeners").flatMap { it.children("listener") }) {
      projectListeners += ListenerEntry(element.getAttribute("class"), element.getAttribute("topic"))
      report += "project listener: ${element.getAttribute("class")} on ${element.getAttribute("topic")}"
    }
    for (element in root.children("actions").flatMap { it.children() }) {
      ActionManager.registerAction(element.getAttribute("id"), create<AnAction>(element.getAttribute("class")))
      report += "${element.tagName}: ${element.getAttribute("id")}"
    }
    return report
  }

  /** Opens a project: its listeners are subscribed, its run manager's state loaded and its tool windows registered. */
  fun openProject(name: String): Project {
    val project = Project(name)
    ProjectManager.openProjects += project
    for (entry in projectListeners) {
      @Suppress("UNCHECKED_CAST")
      val topic = Topic(Class.forName(entry.topic) as Class<Any>)
      val listenerClass = Class.forName(entry.listenerClass)
      // Only a constructor that takes the Project is looked for; the IDE also accepts a project
      // listener with a no-argument constructor.
      project.messageBus.subscribe(topic, listenerClass.getConstructor(Project::class.java).newInstance(project))
    }
    RunManager.getInstance(project).loadState()
    for (entry in toolWindows) {
      ToolWindowManager.getInstance(project).registerToolWindow(entry.id, entry.icon, create<ToolWindowFactory>(entry.factoryClass))
    }
    return project
  }

  @Suppress("UNCHECKED_CAST")
  private fun <T> create(className: String): T {
    val constructor = Class.forName(className).getDeclaredConstructor()
    constructor.isAccessible = true
    return constructor.newInstance() as T
  }

  /** Finds an icon by its path, such as `icons.SomeIcons.Group.Name`. */
  private fun icon(path: String): Icon {
    var owner = path.substringBeforeLast('.')
    while (true) {
      val holder = runCatching { Class.forName(owner) }.getOrNull()
      if (holder != null) return holder.getMethod("get" + path.substringAfterLast('.')).invoke(holder.getField("INSTANCE").get(null)) as Icon
      val dot = owner.lastIndexOf('.')
      if (dot < 0) error("No icon $path")
      owner = owner.substring(0, dot) + "$" + owner.substring(dot + 1)
    }
  }

  private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
}
