// Stand-in for the IDE: a project with on-demand services, user data and listeners.
package com.intellij.openapi.project

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive

class Project(val name: String) {
  val isDefault: Boolean = false
  val lifetime = LifetimeDefinition()
  val isDisposed: Boolean get() = !lifetime.isAlive
  internal val services = HashMap<Class<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    services[serviceClass] as T? ?: run {
      val constructor = serviceClass.declaredConstructors.first()
      constructor.isAccessible = true
      (if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()) as T
    }.also { services[serviceClass] = it }
  }

  fun close() = lifetime.terminate()
}

object ProjectManager {
  val openProjects = java.util.concurrent.CopyOnWriteArrayList<Project>()
}
