// Stand-in for the IDE: actions, their events, presentations, data contexts and the action manager.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import javax.swing.Icon

class DataKey<T>(val name: String) {
  companion object {
    /**
     * Each call makes a new key, and keys compare by identity, so two keys created with one name
     * find different values in this stub; the IDE's DataKey.create gives back the same key for a
     * name.
     */
    fun <T> create(name: String) = DataKey<T>(name)
  }
}

object CommonDataKeys {
  val PROJECT = DataKey.create<Project>("project")
}

interface DataContext {
  fun <T> getData(key: DataKey<T>): T?
}

/** A data context over the values the host puts in it. */
class MapDataContext(private val values: Map<DataKey<*>, Any?>) : DataContext {
  @Suppress("UNCHECKED_CAST")
  override fun <T> getData(key: DataKey<T>): T? = values[key] as T?
}

class Presentation(var text: String? = null, var icon: Icon? = null) {
  var isEnabled = true
  var isVisible = true
  val isEnabledAndVisible: Boolean get() = isEnabled && isVisible
  fun setEnabledAndVisible(value: Boolean) { isEnabled = value; isVisible = value }
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation) {
  val project: Project? get() = dataContext.getData(CommonDataKeys.PROJECT)
  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)
}

enum class ActionUpdateThread { BGT, EDT }

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
  val templatePresentation = Presentation(text, icon)
  open fun update(event: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
  open fun getActionUpdateThread() = ActionUpdateThread.BGT
}

abstract class ActionGroup : AnAction() {
  var isPopup = false
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

class Separator : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}

/** Knows the actions of the loaded plug-ins by their ids. */
object ActionManager {
  private val actions = java.util.concurrent.ConcurrentHashMap<String, AnAction>()
  fun registerAction(id: String, action: AnAction) { actions[id] = action }
  fun getAction(id: String): AnAction? = actions[id]
}
