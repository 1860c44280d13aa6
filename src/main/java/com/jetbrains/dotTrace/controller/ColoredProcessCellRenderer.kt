/*
 * Renders each entry of a Swing list of processes. Index 0 shows only a bold name. Later
 * ProcessModel entries get a status icon, an error tooltip and a label joining the name to the
 * pid, struck out once the process is no longer alive. Any other value is shown as plain text with
 * a static icon. The same component is returned for every cell, so each call resets it before
 * filling it in. The label separator comes from decodeString, which reads the strings array built
 * once in the companion object and caches each result in decodedStrings.
 */
package com.jetbrains.dotTrace.controller

import com.intellij.icons.AllIcons
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.UIUtil
import com.jetbrains.rider.model.RdControllerProcessStatus
import icons.ReSharperIcons
import java.awt.Component
import javax.swing.Icon
import javax.swing.JList
import javax.swing.ListCellRenderer

class ColoredProcessCellRenderer : SimpleColoredComponent(), ListCellRenderer<Any?> {

    /**
     * The icons are held as fields so every cell reuses the same instances instead of building new
     * animated icons on each render call.
     */
    private val terminatingIcon: Icon = AnimatedIcon.FS()
    private val activeProcessIcon: Icon = AnimatedIcon.Fading(1500, ReSharperIcons.DotProfiler.StartRecording)
    private val inactiveProcessIcon: Icon = ReSharperIcons.DotProfiler.InactiveProcess
    private val flushingIcon: Icon = AnimatedIcon.Fading(1500, AllIcons.Actions.MenuSaveall)

    /**
     * Opaque so the list background set at the end of each render is actually painted, while the
     * icon area stays transparent.
     */
    init {
        this.isOpaque = true
        this.setIconOpaque(false)
        this.setTransparentIconBackground(true)
    }

    override fun getListCellRendererComponent(list: JList<out Any?>?, value: Any?,
                                              index: Int,
                                              isSelected: Boolean,
                                              hasFocus: Boolean): Component {
        // Because this one instance is returned for every cell, clearing text and tooltip first
        // keeps the previous cell's content from leaking in.
        clear()
        toolTipText = null
        if (value is ProcessModel) {
            // The first row is treated as a header: bold name only, with no icon, pid or
            // strikeout.
            if (index == 0) {
                append(value.name, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
            } else {
                // Errorneous is matched first, so a faulty process shows Error (critical) or
                // Warning whatever its isProfiling value; only statuses not listed fall through to
                // the profiling check.
                when (value.rdStatus) {
                    RdControllerProcessStatus.Errorneous -> {
                        icon = if (value.critical) AllIcons.General.Error else AllIcons.General.Warning
                        // HtmlChunk.text escapes the message, so markup in it is displayed
                        // literally in the tooltip.
                        toolTipText = HtmlChunk.text(value.message).toString()
                    }
                    RdControllerProcessStatus.IsFlushing -> {
                        setIcon(flushingIcon)
                    }
                    RdControllerProcessStatus.IsTerminating -> {
                        setIcon(terminatingIcon)
                    }
                    else -> {
                        setIcon(if (value.isProfiling) activeProcessIcon else inactiveProcessIcon)
                    }
                }

                val text = value.name + decodeString(675403710 + 14543, 675403710 + 29276, 95211510441748L.toInt()) + value.pid
                var simpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES
                if (!value.isAlive) {
                    // A null colour keeps the list foreground that is applied below.
                    simpleTextAttributes = SimpleTextAttributes(SimpleTextAttributes.STYLE_STRIKEOUT, null)
                }
                append(text, simpleTextAttributes)
            }
        } else {
            // Any non-ProcessModel value must be a String; the cast throws for anything else, null
            // included.
            append(value as String, SimpleTextAttributes.REGULAR_ATTRIBUTES)
            setIcon(AllIcons.Nodes.Static)
        }

        background = UIUtil.getListBackground(isSelected, hasFocus)
        foreground = UIUtil.getListForeground(isSelected, hasFocus)
        return this
    }

    companion object {
        // Decrypts the string at the slot selected by index and key2, caching the result
        private fun decodeString(index: Int, key1: Int, key2: Int): String {
            // The slot is index xor key2 xor a fixed mask, cut to 16 bits; it has to land in 0..2,
            // the size of both arrays.
            val kIndex = (index xor key2 xor 0x3798) and 0xFFFF
            val cached = decodedStrings[kIndex]
            if (cached != null) {
                return cached

            }

            val base = strings[kIndex]!!.toCharArray()
            val table = DECODE_TABLE

            // The first char's low byte picks a delta from DECODE_TABLE, and the low and high
            // bytes of key1 xor key2, each reduced by delta modulo 256, seed two states; e.g. a
            // byte of 5 with delta 10 gives (5 - 10 + 256) and 0xFF = 251.
            val seed = base[0].toInt() and 0xFF
            val delta = table[seed]
            val xorLow = ((key1 xor key2) and 0xFFFF shr 0) and 0xFF
            val kLow = (xorLow - delta + 256) and 0xFF;
            val xorHigh = ((key1 xor key2) and 0xFFFF shr 8) and 0xFF
            val kHigh = (xorHigh - delta + 256) and 0xFF


            var state1 = kLow
            var state2 = kHigh

            // Even positions use state1 and odd ones state2. Each state is rotated right by 3
            // within 8 bits and mixed with the char just produced, so every output depends on all
            // earlier chars in its lane.
            for (i in base.indices) {
                val currentChar = base[i].toInt()

                if (i % 2 == 0) {
                    base[i] = (currentChar xor state1).toChar()
                    state1 = (state1 ushr 3 or (state1 shl 5)) xor base[i].toInt() and 0xFF
                } else {
                    base[i] = (currentChar xor state2).toChar()
                    state2 = (state2 ushr 3 or (state2 shl 5)) xor base[i].toInt() and 0xFF
                }
            }

            // Interned and cached, so later calls for the same slot return this instance without
            // decoding again.
            val result = String(base).intern()
            decodedStrings[kIndex] = result
            return result
        }

        // Unpacks the encrypted strings: the first chunk is 15 chars long, every later one is preceded by its length
        private val strings: Array<String?> = run {
            val unpacked = arrayOfNulls<String>(3)
            val packed = "xxxxxxxxxxxxxxx\bxxxxxxxx\bxxxxxxxx"
            val keys = intArrayOf(27, 52, 24, 20, 43, 104, 11)
            var count = 0
            var chunkLength = 15
            // pos starts at -1 so the increment at the loop top lands on 0. Later it skips each
            // length char: the 15-char chunk ends at 15, the length there gives 16..23, then
            // 25..32, and pos reaches 33 at the end, giving three chunks.
            var pos = -1
            while (true) {
                pos++
                val chars = packed.substring(pos, pos + chunkLength).toCharArray()
                var i = 0
                do {
                    // Each char is xored with 63 xor keys[i % 7], so the key cycles every seven
                    // chars.
                    chars[i] = (chars[i].toInt() xor (63 xor keys[i % 7])).toChar()
                    i++
                } while (i < chars.size)
                unpacked[count++] = String(chars).intern()
                pos += chunkLength
                if (pos >= packed.length) break
                chunkLength = packed[pos].toInt()
            }
            unpacked
        }
        private val decodedStrings: Array<String?> = arrayOfNulls<String>(3)

        /**
         * Looked up by a byte in 0..255, so it must cover that whole range.
         */
        private val DECODE_TABLE = intArrayOf(53, 200, 150, 29, 95, 55, 118, 140, 85, 123, 19, 20, 214, 1, 11, 152, 7, 226, 72, 59, 54, 110, 219, 45, 186, 67, 227, 178, 107, 22, 125, 43, 168, 97, 99, 112, 251, 206, 255, 151, 116, 182, 3, 239, 181, 154, 102, 75, 148, 164, 115, 187, 78, 188, 139, 153, 120, 130, 17, 44, 209, 155, 104, 48, 101, 243, 235, 253, 128, 160, 241, 193, 158, 175, 23, 25, 205, 100, 36, 69, 9, 248, 133, 204, 63, 240, 70, 62, 189, 217, 50, 73, 38, 18, 144, 149, 117, 57, 6, 174, 147, 37, 87, 60, 167, 93, 13, 8, 65, 180, 4, 137, 124, 230, 86, 192, 141, 52, 51, 146, 177, 10, 234, 176, 134, 40, 244, 61, 35, 0, 233, 88, 30, 208, 198, 216, 172, 220, 90, 210, 185, 83, 156, 81, 159, 254, 34, 96, 237, 14, 203, 247, 232, 94, 195, 46, 161, 27, 173, 162, 49, 121, 64, 24, 21, 231, 119, 218, 238, 135, 184, 165, 66, 114, 68, 89, 194, 56, 77, 15, 190, 109, 170, 138, 91, 80, 131, 224, 163, 157, 16, 108, 223, 169, 74, 171, 39, 225, 113, 71, 33, 236, 199, 58, 32, 221, 31, 76, 179, 197, 98, 136, 191, 207, 111, 126, 82, 143, 249, 12, 122, 211, 26, 105, 202, 142, 222, 145, 212, 42, 28, 47, 196, 246, 41, 166, 79, 127, 252, 215, 229, 250, 228, 245, 106, 242, 103, 92, 183, 213, 84, 129, 132, 2, 201, 5)

    }
}
