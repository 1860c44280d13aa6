// Stand-in for the IDE: list popups as small Swing windows.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer
import javax.swing.SwingUtilities

interface PopupStep<T> {
  val title: String?
  val values: List<T>
  fun onChosen(selectedValue: T, finalChoice: Boolean): PopupStep<*>?
  fun getTextFor(value: T): String
  fun getIconFor(value: T): Icon?

  companion object {
    val FINAL_CHOICE: PopupStep<*>? = null
  }
}

open class BaseListPopupStep<T>(override val title: String?, override val values: List<T>) : PopupStep<T> {
  override fun onChosen(selectedValue: T, finalChoice: Boolean): PopupStep<*>? = PopupStep.FINAL_CHOICE
  override fun getTextFor(value: T): String = value.toString()
  override fun getIconFor(value: T): Icon? = null
}

class LightweightWindowEvent(val popup: ListPopup, val isOk: Boolean)

interface JBPopupListener {
  fun onClosed(event: LightweightWindowEvent) {}
}

class ListPopup internal constructor(private val step: PopupStep<Any?>) {
  private val listeners = CopyOnWriteArrayList<JBPopupListener>()
  private var window: JDialog? = null
  @Volatile var isClosed = false
    private set

  val title: String? get() = step.title
  val texts: List<String> get() = step.values.map { step.getTextFor(it) }

  fun addListener(listener: JBPopupListener) { listeners += listener }

  /**
   * The project is ignored here: the window is centred on the screen, not in the project's frame
   * as the IDE's popup is.
   */
  fun showCenteredInCurrentWindow(project: Project) = SwingUtilities.invokeLater {
    if (!GraphicsEnvironment.isHeadless()) window = createWindow()
    JBPopupFactory.getInstance().onShown?.invoke(this)
  }

  /** Chooses the entry at [index], as a click on it does. */
  fun choose(index: Int) {
    if (isClosed) return
    val value = step.values[index]
    close(true)
    // The step that onChosen returns is ignored, so no submenu opens. onChosen also runs only
    // after the popup has closed and its listeners have been told, whereas the IDE calls onChosen
    // before it closes the popup.
    step.onChosen(value, true)
  }

  /** Closes the popup without a choice. */
  fun cancel() = close(false)

  private fun close(isOk: Boolean) {
    synchronized(this) { if (isClosed) return; isClosed = true }
    window?.let { w -> SwingUtilities.invokeLater { w.dispose() } }
    listeners.forEach { it.onClosed(LightweightWindowEvent(this, isOk)) }
  }

  private fun createWindow() = JDialog().apply {
    title = step.title
    val list = JList(step.values.toTypedArray())
    list.cellRenderer = ListCellRenderer { _, value, _, isSelected, _ ->
      JLabel(step.getTextFor(value), step.getIconFor(value), JLabel.LEADING).apply { isOpaque = isSelected }
    }
    list.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) { if (list.selectedIndex >= 0) choose(list.selectedIndex) }
    })
    addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent) = cancel()
    })
    contentPane.add(JScrollPane(list))
    pack()
    setLocationRelativeTo(null)
    isVisible = true
  }
}

class JBPopupFactory private constructor() {
  /** Told of each popup once it shows, for whoever answers it in place of the mouse. */
  @Volatile var onShown: ((ListPopup) -> Unit)? = null

  @Suppress("UNCHECKED_CAST")
  fun createListPopup(step: PopupStep<*>): ListPopup = ListPopup(step as PopupStep<Any?>)

  companion object {
    private val instance = JBPopupFactory()
    fun getInstance() = instance
  }
}
