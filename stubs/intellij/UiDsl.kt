// Stand-in for the IDE's UI DSL: panels of rows on plain Swing (boxes of centred flow rows).
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.ActionLink
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

enum class AlignX { LEFT, CENTER, RIGHT, FILL }
enum class AlignY { TOP, CENTER, BOTTOM, FILL }

class Cell<T : JComponent>(val component: T) {
  /**
   * RIGHT and FILL leave the component left-aligned here, unlike the IDE's DSL.
   */
  fun align(align: AlignX) = apply { component.alignmentX = if (align == AlignX.CENTER) 0.5f else 0f }
  /**
   * Drops the gaps, which the IDE's DSL puts around the cell.
   */
  fun customize(gaps: UnscaledGaps) = this
  fun applyToComponent(init: T.() -> Unit) = apply { component.init() }
}

class Row internal constructor(internal val component: JPanel) {
  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component).also { this.component.add(component) }
  fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink> = cell(ActionLink(text).apply { addActionListener(action) })
  fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply { addActionListener(action) })
  fun panel(init: Panel.() -> Unit): Panel = Panel(JPanel()).apply(init).also { component.add(it.component) }
  /**
   * Does nothing here, while the IDE's row then takes extra height.
   */
  fun resizableRow() = this
}

open class Panel internal constructor(internal val component: JPanel) {
  init {
    component.layout = BoxLayout(component, BoxLayout.Y_AXIS)
    component.isOpaque = false
  }
  fun row(init: Row.() -> Unit): Row = Row(JPanel(FlowLayout(FlowLayout.CENTER)).apply { isOpaque = false }).apply(init).also { component.add(it.component) }
  fun align(align: AlignY) = apply { component.alignmentY = if (align == AlignY.CENTER) 0.5f else 0f }
  fun align(align: AlignX) = apply { component.alignmentX = if (align == AlignX.CENTER) 0.5f else 0f }
}

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }
