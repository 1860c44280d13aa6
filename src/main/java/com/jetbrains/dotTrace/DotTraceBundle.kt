/*
 * Looks up the performance profiler's localized messages by key, formatting them with parameters.
 */
package com.jetbrains.dotTrace

import com.intellij.DynamicBundle

object DotTraceBundle : DynamicBundle("messages.DotTraceBundle") {
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
