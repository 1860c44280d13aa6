// Stand-in for the IDE: dialogs and dialog panels on plain Swing.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

open class DialogPanel : JPanel()

abstract class DialogWrapper(protected val project: Project?) {
  var title: String = ""
  private var window: JDialog? = null
  @Volatile var isClosed = false
    private set

  protected abstract fun createCenterPanel(): JComponent
  protected open fun createLeftSideActions(): Array<Action> = emptyArray()

  protected fun init() {}

  open fun doOKAction() = close()
  open fun doCancelAction() = close()

  /** The actions of the dialog's buttons by their names, as a user presses them. */
  val buttonActions: Map<String, Action> by lazy {
    (createLeftSideActions() + listOf(action("OK") { doOKAction() }, action("Cancel") { doCancelAction() }))
      .associateBy { it.getValue(Action.NAME) as String }
  }

  protected fun close() {
    isClosed = true
    window?.dispose()
  }

  fun show() = SwingUtilities.invokeLater {
    if (!GraphicsEnvironment.isHeadless()) window = JDialog().apply {
      title = this@DialogWrapper.title
      contentPane.add(createCenterPanel(), BorderLayout.CENTER)
      contentPane.add(JPanel(FlowLayout()).apply { buttonActions.values.forEach { add(JButton(it)) } }, BorderLayout.SOUTH)
      pack()
      setLocationRelativeTo(null)
      isVisible = true
    }
    onShown?.invoke(this)
  }

  private fun action(name: String, perform: () -> Unit): Action = object : AbstractAction(name) {
    override fun actionPerformed(e: ActionEvent?) = perform()
  }

  companion object {
    /** Told of each dialog once it shows, for whoever answers it in place of the mouse. */
    @Volatile var onShown: ((DialogWrapper) -> Unit)? = null
  }
}
