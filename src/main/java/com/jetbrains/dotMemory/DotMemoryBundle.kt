/*
 * Looks up localized memory-profiler messages, with formatting parameters, from the
 * messages.DotMemoryBundle bundle.
 */
package com.jetbrains.dotMemory

import com.intellij.DynamicBundle

object DotMemoryBundle : DynamicBundle("messages.DotMemoryBundle") {
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
