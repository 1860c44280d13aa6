// Stand-in for the IDE's UI DSL: gaps around a cell.
package com.intellij.ui.dsl.gridLayout

class UnscaledGaps(val top: Int, val left: Int, val bottom: Int, val right: Int) {
  companion object {
    val EMPTY = UnscaledGaps(0, 0, 0, 0)
  }
}
