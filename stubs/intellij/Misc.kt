// Stand-in for the IDE: the button look's style key.
package com.intellij.ide.ui.laf.darcula.ui

object DarculaButtonUI {
  const val DEFAULT_STYLE_KEY = "JButton.isDefault"
}
