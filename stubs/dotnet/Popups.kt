// Stand-in for the IDE's .NET layer: the host of popups that the .NET side opens at an anchor.
package com.jetbrains.rider.services.popups

import com.intellij.openapi.project.Project
import java.awt.Component

class RiderPopupModelHost private constructor() {
  val anchors = java.util.concurrent.ConcurrentHashMap<String, Component>()

  fun registerAnchorComponent(anchorId: String, component: Component) { anchors[anchorId] = component }

  companion object {
    private val hosts = java.util.WeakHashMap<Project, RiderPopupModelHost>()
    fun getInstance(project: Project) = synchronized(hosts) { hosts.getOrPut(project) { RiderPopupModelHost() } }
  }
}
