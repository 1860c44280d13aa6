/*
 * Holds, per project, the attach configuration used last. It starts as null, and each set replaces
 * the previous value.
 */
package com.jetbrains.dotProfiler.configurations

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.ConfigurationView

/** The configuration that the last attach used. */
@Service(Service.Level.PROJECT)
class LastUsedAttachConfiguration {
  /**
   * Volatile, so a value set on one thread is seen by readers on others; there is no lock, and the
   * last write wins.
   */
  @Volatile private var selected: ConfigurationView? = null

  val selectedConfiguration: ConfigurationView? get() = selected

  fun setSelectedConfiguration(configuration: ConfigurationView) {
    selected = configuration
  }

  companion object {
    fun getInstance(project: Project): LastUsedAttachConfiguration = project.service()
  }
}
