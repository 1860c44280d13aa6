// Stand-in for the IDE's .NET layer: the protocol of a project, whose scheduler is the UI thread.
package com.jetbrains.rider.protocol

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.IScheduler
import javax.swing.SwingUtilities

class Protocol internal constructor() {
  val scheduler: IScheduler = object : IScheduler {
    override fun queue(action: () -> Unit) = SwingUtilities.invokeLater(action)
  }
}

private val sharedProtocol = Protocol()

val Project.protocol: Protocol get() = sharedProtocol
