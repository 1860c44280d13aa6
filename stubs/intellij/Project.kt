// Stand-in for the IDE: a project with on-demand services, user data and listeners.
package com.intellij.openapi.project

import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive

class Project(val name: String) : UserDataHolderBase() {
  val isDefault: Boolean = false
  val projectLifetime = LifetimeDefinition()
  val isDisposed: Boolean get() = !projectLifetime.isAlive
  val messageBus = com.intellij.util.messages.MessageBus()
  private val services = HashMap<Class<*>, Any>()

  /** Creates a service on its first request, as the IDE does for `@Service` classes. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    services[serviceClass] as T? ?: run {
      val constructor = serviceClass.declaredConstructors.first()
      constructor.isAccessible = true
      (if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()) as T
    }.also { services[serviceClass] = it }
  }

  fun close() {
    ProjectManager.openProjects.remove(this)
    projectLifetime.terminate()
  }
}

object ProjectManager {
  val openProjects = java.util.concurrent.CopyOnWriteArrayList<Project>()
}
