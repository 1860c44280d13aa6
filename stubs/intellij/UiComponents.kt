// Stand-in for the IDE: links and non-opaque panels.
package com.intellij.ui.components

import javax.swing.JButton
import javax.swing.UIManager

/** A button drawn as a link. */
class ActionLink(text: String) : JButton(text) {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
  }

  /** Puts the help icon after the link's text. */
  fun setContextHelpIcon() {
    icon = UIManager.getIcon("OptionPane.questionIcon")
    horizontalTextPosition = LEADING
  }
}
