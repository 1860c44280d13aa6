// Stand-in for the IDE: the application, logging, help and the usage statistics.
package com.intellij.openapi.application

import javax.swing.SwingUtilities

class Application private constructor() {
  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
  companion object { internal val instance = Application() }
}

object ApplicationManager {
  fun getApplication(): Application = Application.instance
}
