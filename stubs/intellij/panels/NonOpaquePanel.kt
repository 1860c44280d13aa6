// Stand-in for the IDE: a plain panel that paints no background; its layout takes any constraint.
package com.intellij.ui.components.panels

import java.awt.GridLayout
import javax.swing.JPanel

class NonOpaquePanel : JPanel(GridLayout(1, 1)) {
  init { isOpaque = false }
}
