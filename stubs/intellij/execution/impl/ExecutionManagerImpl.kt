// Stand-in for the IDE: stops the process of a run content descriptor.
package com.intellij.execution.impl

import com.intellij.execution.ui.RunContentDescriptor

object ExecutionManagerImpl {
  fun stopProcess(descriptor: RunContentDescriptor?) {
    descriptor?.processHandler?.destroyProcess()
  }
}
