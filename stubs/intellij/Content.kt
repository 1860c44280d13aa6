// Stand-in for the IDE: tool window contents.
package com.intellij.ui.content

import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String) : UserDataHolderBase()

class ContentManager {
  val contents = java.util.concurrent.CopyOnWriteArrayList<Content>()
  fun addContent(content: Content) { contents += content }
  fun findContent(displayName: String): Content? = contents.firstOrNull { it.displayName == displayName }
}

class ContentFactory private constructor() {
  /**
   * isLockable is ignored in this stub; the IDE's content keeps it.
   */
  fun createContent(component: JComponent, displayName: String, isLockable: Boolean) = Content(component, displayName)
  companion object {
    private val instance = ContentFactory()
    fun getInstance() = instance
  }
}
