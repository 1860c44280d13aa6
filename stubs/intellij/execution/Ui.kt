// Stand-in for the IDE: run content descriptors and stopping a run.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.util.Key
import javax.swing.Icon
import javax.swing.JComponent

open class RunContentDescriptor(
  val executionConsole: Any?,
  val processHandler: ProcessHandler?,
  val component: JComponent,
  val displayName: String,
  val icon: Icon?,
) {
  companion object {
    val DESCRIPTOR_KEY = Key.create<RunContentDescriptor>("Descriptor")
  }
}
