// Stand-in for the IDE: extension points, filled from the plug-ins' descriptors.
package com.intellij.openapi.extensions

import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  /**
   * A name with nothing registered gives an empty list in this stub, where the IDE reports a
   * missing extension point.
   */
  val extensionList: List<T> get() = registered(name)

  fun <V : T> findExtension(extensionClass: Class<V>): V? = extensionList.firstNotNullOfOrNull { extensionClass.takeIf { c -> c.isInstance(it) }?.cast(it) }

  fun register(extension: T) { points.getOrPut(name) { CopyOnWriteArrayList() } += extension }

  private companion object {
    val points = java.util.concurrent.ConcurrentHashMap<String, CopyOnWriteArrayList<Any>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> registered(name: String): List<T> = points[name].orEmpty() as List<T>
  }
}
