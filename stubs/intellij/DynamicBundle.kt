// Stand-in for the IDE: message bundles; a key that the bundle lacks gives the key itself.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val bundleName: String) {
  private val bundle: ResourceBundle? by lazy { runCatching { ResourceBundle.getBundle(bundleName) }.getOrNull() }

  fun getMessage(key: String, vararg params: Any): String {
    val pattern = bundle?.takeIf { it.containsKey(key) }?.getString(key) ?: return key
    return MessageFormat.format(pattern, *params)
  }
}
