// Stand-in for the IDE: icons from their protocol models (blank placeholders).
package com.jetbrains.rd.ui.icons

import com.intellij.ui.PlaceholderIcon
import com.jetbrains.rider.model.IconModel
import javax.swing.Icon

fun IconModel.fromModel(): Icon = PlaceholderIcon(name)
