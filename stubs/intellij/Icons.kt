// Stand-in for the IDE's icons: blank placeholders.
package com.intellij.icons

import com.intellij.ui.PlaceholderIcon

object AllIcons {
  object Actions { val MenuSaveall = PlaceholderIcon("Actions.MenuSaveall") }
  object General {
    val Error = PlaceholderIcon("General.Error")
    val Warning = PlaceholderIcon("General.Warning")
  }
  object Nodes { val Static = PlaceholderIcon("Nodes.Static") }
}
