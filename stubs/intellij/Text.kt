// Stand-in for the IDE: text helpers.
package com.intellij.openapi.util.text

object StringUtil {
  /** Cuts [text] to [maxLength] characters, keeping its last [suffixLength] ones after an ellipsis. */
  fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int, useEllipsisSymbol: Boolean): String {
    if (text.length <= maxLength) return text
    val ellipsis = if (useEllipsisSymbol) "\u2026" else "..."
    val prefixLength = maxLength - ellipsis.length - suffixLength
    return text.take(prefixLength) + ellipsis + text.takeLast(suffixLength)
  }
}

class HtmlChunk private constructor(private val html: String) {
  override fun toString() = html
  companion object {
    fun text(text: String) = HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
  }
}
