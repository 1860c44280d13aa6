// Stand-in for the IDE: keys and user data holders.
package com.intellij.openapi.util

class Key<T>(val name: String) {
  override fun toString() = name
  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}

open class UserDataHolderBase {
  private val data = java.util.concurrent.ConcurrentHashMap<Key<*>, Any>()
  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = data[key] as T?
  fun <T> putUserData(key: Key<T>, value: T?) { if (value == null) data.remove(key) else data[key] = value }
}
