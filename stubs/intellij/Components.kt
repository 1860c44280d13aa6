// Stand-in for the IDE: services.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

/**
 * In this stub it gives null only once the project is disposed, since getService here builds any
 * class; the IDE also gives null for a service that is not registered.
 */
inline fun <reified T : Any> Project.serviceOrNull(): T? = if (isDisposed) null else getService(T::class.java)
