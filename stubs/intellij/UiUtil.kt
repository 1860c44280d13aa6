// Stand-in for the IDE: UI helpers, theme colours and the filter component.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.UIManager

object UIUtil {
  fun getListBackground(isSelected: Boolean, hasFocus: Boolean): Color =
    UIManager.getColor(if (isSelected) "List.selectionBackground" else "List.background") ?: Color.WHITE
  fun getListForeground(isSelected: Boolean, hasFocus: Boolean): Color =
    UIManager.getColor(if (isSelected) "List.selectionForeground" else "List.foreground") ?: Color.BLACK

  fun setTooltipRecursively(component: Component, text: String?) {
    if (component is JComponent) component.toolTipText = text
    if (component is java.awt.Container) component.components.forEach { setTooltipRecursively(it, text) }
  }
}

object JBUI {
  object CurrentTheme {
    object IconBadge {
      val SUCCESS: Color = Color(0x5FB865)
    }
  }
}

/** A filter shown as "name: value" with a reset button; a click on it runs the popup action. */
abstract class FilterComponent(private val name: () -> String) : JPanel() {
  private val label = JLabel()
  private val resetButton = JButton("x")
  private var showPopupAction: Runnable? = null

  protected abstract fun getCurrentText(): String
  protected abstract fun getEmptyFilterValue(): String
  protected abstract fun isValueSelected(): Boolean
  protected abstract fun installChangeListener(onChange: Runnable)
  protected abstract fun createResetAction(): Runnable

  fun setShowPopupAction(action: Runnable) { showPopupAction = action }

  /** Builds the component once its subclass is ready, as the IDE's filter components are. */
  fun initUi(): FilterComponent {
    add(label)
    add(resetButton)
    label.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) { showPopupAction?.run() }
    })
    val reset = createResetAction()
    resetButton.addActionListener { reset.run() }
    installChangeListener { updateText() }
    updateText()
    return this
  }

  /** The click on the filter, as a user makes it. */
  fun click() = showPopupAction?.run()

  /** The reset button, as a user presses it. */
  fun reset() = resetButton.doClick()

  val shownText: String get() = label.text

  private fun updateText() {
    val value = getCurrentText().ifEmpty { getEmptyFilterValue() }
    label.text = if (isValueSelected()) "${name()}: $value" else name()
    resetButton.isVisible = isValueSelected()
  }
}
