/*
 * Unpacks an external application window's action event into the project, window id, remote model
 * and process lifetime, then hands them to the five-argument actionPerformed. Subclasses implement
 * only that overload; the one-argument overload does the unpacking.
 */
package com.jetbrains.dotCommon.externalAppToolWindow.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.UUID

/** An action of an external application's window: it acts on the window's remote model while the process lives. */
abstract class BaseRemoteAction<T : Any> : AnAction() {
  abstract fun actionPerformed(e: AnActionEvent, windowId: UUID, model: T, project: Project, processLifetime: Lifetime)

  override fun actionPerformed(e: AnActionEvent) {
    // Each lookup that comes back null ends the action with no effect.
    val project = e.project ?: return
    val windowId = e.getData(WINDOW_ID) ?: return
    @Suppress("UNCHECKED_CAST")
    val model = e.getData(REMOTE_MODEL) as? T ?: return
    val processLifetime = e.getData(PROCESS_LIFETIME) ?: return
    actionPerformed(e, windowId, model, project, processLifetime)
  }

  companion object {
    val WINDOW_ID = DataKey.create<UUID>("ExternalAppToolWindow.WindowId")
    val REMOTE_MODEL = DataKey.create<Any>("ExternalAppToolWindow.RemoteModel")
    val PROCESS_LIFETIME = DataKey.create<Lifetime>("ExternalAppToolWindow.ProcessLifetime")
  }
}
