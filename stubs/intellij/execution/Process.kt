// Stand-in for the IDE: process handlers, their events and process descriptions.
package com.intellij.execution.process

import java.util.concurrent.CopyOnWriteArrayList

class ProcessEvent(val processHandler: ProcessHandler)

interface ProcessListener {
  fun processTerminated(event: ProcessEvent) {}
}

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  @Volatile var isProcessTerminated = false
    private set

  fun addProcessListener(listener: ProcessListener) {
    listeners += listener
    // A listener added late hears of the termination at once; the IDE's handler doesn't replay it.
    if (isProcessTerminated) listener.processTerminated(ProcessEvent(this))
  }

  fun destroyProcess() { if (!isProcessTerminated) destroyProcessImpl() }

  protected abstract fun destroyProcessImpl()

  protected fun notifyProcessTerminated() {
    synchronized(this) { if (isProcessTerminated) return; isProcessTerminated = true }
    listeners.forEach { it.processTerminated(ProcessEvent(this)) }
  }
}

class ProcessInfo(val pid: Int, val commandLine: String, val executableName: String, val args: String) {
  val executableDisplayName: String get() = executableName
}
