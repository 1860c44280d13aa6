// Stand-in for the IDE: message dialogs as Swing option panes.
package com.intellij.openapi.ui

import java.awt.GraphicsEnvironment
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.UIManager

object Messages {
  const val YES = 0
  const val NO = 1

  /** Answers the dialogs in place of a user at the screen (a test's own call, or the host's console). */
  @Volatile var answerer: ((title: String, message: String) -> Int)? = null

  fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")

  fun showYesNoDialog(message: String, title: String, icon: Icon?): Int {
    answerer?.let { return it(title, message) }
    check(!GraphicsEnvironment.isHeadless()) { "No one can answer '$title' without a screen" }
    val answer = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon)
    return if (answer == JOptionPane.YES_OPTION) YES else NO
  }
}
