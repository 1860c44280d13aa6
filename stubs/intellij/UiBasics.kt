// Stand-in for the IDE: coloured text components, text attributes, animated and badged icons.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    const val STYLE_PLAIN = 0
    const val STYLE_BOLD = 1
    const val STYLE_STRIKEOUT = 4
    val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
    val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, null)
    val GRAY_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
  }
}

/** A label made of text fragments, each with its own attributes. */
open class SimpleColoredComponent : JLabel() {
  val fragments = ArrayList<Pair<String, SimpleTextAttributes>>()

  fun append(fragment: String, attributes: SimpleTextAttributes) {
    fragments += fragment to attributes
    // The whole label takes the last given colour; the IDE's component paints each fragment in its
    // own colour.
    if (attributes.fgColor != null) foreground = attributes.fgColor
    text = fragments.joinToString("", "<html>", "</html>") { (text, attributes) ->
      val escaped = com.intellij.openapi.util.text.HtmlChunk.text(text).toString()
      when {
        attributes.style and SimpleTextAttributes.STYLE_STRIKEOUT != 0 -> "<s>$escaped</s>"
        attributes.style and SimpleTextAttributes.STYLE_BOLD != 0 -> "<b>$escaped</b>"
        else -> escaped
      }
    }
  }

  fun clear() {
    fragments.clear()
    text = ""
    icon = null
    toolTipText = null
  }

  /**
   * Both setters ignore their argument here, while the IDE's component uses them when it paints
   * the icon background.
   */
  fun setIconOpaque(opaque: Boolean) {}
  fun setTransparentIconBackground(transparent: Boolean) {}
}

/** A blank icon that stands for one of the IDE's icons. */
open class PlaceholderIcon(private val name: String) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {}
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun toString() = name
}

open class AnimatedIcon(name: String) : PlaceholderIcon(name) {
  class FS : AnimatedIcon("AnimatedIcon.FS")
  class Fading(val delay: Int, val icon: Icon) : AnimatedIcon("Fading($icon)")
}

/** An icon with a coloured badge. */
class BadgedIcon(val icon: Icon, val badgeColor: Color) : PlaceholderIcon("Badged($icon)")

class IconManager private constructor() {
  fun withIconBadge(icon: Icon, color: Color): Icon = BadgedIcon(icon, color)
  companion object {
    private val instance = IconManager()
    fun getInstance() = instance
  }
}

object ExperimentalUI {
  /**
   * Always true in this stub; the IDE answers from its UI setting.
   */
  fun isNewUI() = true
}

object ClientProperty {
  fun put(component: JComponent, key: Any, value: Any?) = component.putClientProperty(key, value)
}
