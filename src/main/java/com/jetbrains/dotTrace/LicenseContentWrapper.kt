/*
 * Wraps a Swing component so that it is shown only after a license property emits true. Until
 * then, a null value shows a loading view and a false value shows a no-license view with a help
 * link and two activation buttons. The license objects, the property, the guards, the exception
 * factories and the button actions are all reached through call sites. Each call site is linked
 * once through a bootstrap handle and cached by index in CallSiteLinkage.cells. Every label comes
 * from decodeString, which decodes an entry of the encoded table on its first request and then
 * reuses it.
 */
package com.jetbrains.dotTrace

import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.help.HelpManager
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.ClientProperty
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.jetbrains.dotProfiler.license.CheckLicense
import com.jetbrains.dotProfiler.license.CollectorProfilerActivationType
import com.jetbrains.dotProfiler.license.CollectorProfilerType
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import javax.swing.JComponent
import javax.swing.JRootPane

// Encoded string table, decoded lazily by decodeString
private val encodedStrings: Array<String?> = buildEncodedStrings()

/**
 * Runs parallel to encodedStrings, one slot per entry. A slot stays null until decodeString first
 * asks for it and keeps the interned result after that.
 */
private val decodedStrings: Array<String?> = arrayOfNulls(18)

// Reads two sections of length-prefixed chunks; the first section is keyed with 47, the second with 49
private fun buildEncodedStrings(): Array<String?> {
  // There are 18 slots, and the two sections below must yield exactly 18 chunks between them. Each
  // section holds nine chunks, so index ends at 18; one extra chunk would overrun the array.
  val strings: Array<String?> = arrayOfNulls(18)
  var index = 0
  // The first chunk starts at offset 0 and uses the starting chunkLength. After each chunk comes a
  // single char whose code is the length of the next chunk. Here each '\b' has code 8.
  var source = "xxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx"
  var salt = 47
  var chunkLength = 8
  // Starts at -1 so that the increment at the top of the loop lands on 0 for the first chunk.
  // Later increments step past the length char.
  var position = -1
  while (true) {
    position++
    val chars = source.substring(position, position + chunkLength).toCharArray()
    var i = 0
    do {
      // The operand cycles through seven fixed values by position. Chars 0 and 7 of a chunk
      // therefore share an operand, and so do chars 1 and 8, and so on.
      val operand = when (i % 7) {
        0 -> 25
        1 -> 106
        2 -> 52
        3 -> 61
        4 -> 83
        5 -> 13
        else -> 34
      }
      // Each char is xored with salt xor operand. For example, with salt 47 at i = 0, the key is
      // 47 xor 25 = 54.
      chars[i] = (chars[i].code xor (salt xor operand)).toChar()
      i++
    } while (i < chars.size)
    // Interning makes equal decoded chunks share one String instance.
    strings[index++] = String(chars).intern()
    // After this step, position points at the length char of the next chunk, or past the end if
    // the section is finished.
    position += chunkLength
    if (position < source.length) {
      // The char's code becomes the next chunk's length. The increment at the loop top then moves
      // position onto the chunk's first char.
      chunkLength = source[position].code
    } else if (salt == 47) {
      // The first section is finished, so decoding switches to the second section. The salt
      // changes to 49 and position resets so the new source is read from offset 0.
      source = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx"
      salt = 49
      // The second section's first chunk has no length char in front of it. Its length, 36 ('$'),
      // is set here, and it matches the 36-char run at the start of the string.
      chunkLength = '$'.code
      position = -1
    } else {
      // Reached only once the second section is used up, because the salt is no longer 47.
      break
    }
  }
  return strings
}

/**
 * Returns a panel at once. Its child is then swapped each time the license property emits, until a
 * true value installs content and ends the subscription.
 */
fun licensedContentWrapper(lifetime: Lifetime, content: JComponent): JComponent {
  // The caller receives this panel before any license value arrives. It stays empty until the
  // first emission reaches setContent.
  val panel = NonOpaquePanel()
  // The nested lifetime ends either with the outer lifetime or when a true value is handled.
  // Terminating it therefore stops only this subscription and leaves the caller's lifetime
  // running.
  val checkingForLicenseLifetime = lifetime.createNested()
  // Calls the void call site in cell 0 with the CheckLicense that the site in cell 2 returns and
  // two long constants. This runs before the property is subscribed to.
  runLicenseCheck(checkLicenseForRun(-640092744328717106L, 81584319756109L), -641192351226804049L, 81584319756109L)
  licenseProperty(checkLicenseForProperty(-640092744328717106L, 81584319756109L), -640177757811183295L, 81584319756109L)
    .advise(checkingForLicenseLifetime) { isLicensed: Boolean? ->
      // A non-null guard leaves the panel as it is
      if (licenseStateGuard(-157927137886143050L, 11257246711190L) != null) {
        // An early return changes nothing and keeps the subscription alive, so a later emission is
        // handled again.
        return@advise
      }
      try {
        try {
          val isLoading = try {
            isLicensed == null
          } catch (e: IllegalStateException) {
            // The factory's result is itself an IllegalStateException, so the enclosing catch
            // wraps it again. A failure here passes through the factories in cells 9, 10 and 11 in
            // turn.
            throw loadingCheckFailure(e, -157715723709193188L, 11257246711190L)
          }
          if (isLoading) {
            // A null value shows the loading view and waits for a further emission.
            setContent(panel, createLicenseLoadingView())
            return@advise
          }
        } catch (e: IllegalStateException) {
          // Also catches exceptions from setContent and the loading view that escape the inner
          // block, and wraps them through cell 10 and then cell 11.
          throw loadingViewFailure(e, -157715723709193188L, 11257246711190L)
        }
      } catch (e: IllegalStateException) {
        throw loadingStageFailure(e, -157715723709193188L, 11257246711190L)
      }
      try {
        try {
          val isUnlicensed = try {
            isLicensed == false
          } catch (e: IllegalStateException) {
            // Wraps through cell 12, then through cell 13 at the next catch and through cell 14 at
            // the outermost catch.
            throw noLicenseCheckFailure(e, -157715723709193188L, 11257246711190L)
          }
          if (isUnlicensed) {
            // A false value shows the no-license view, and the subscription stays active so that a
            // later true value can still install the content.
            setContent(panel, createNoLicenseView())
            return@advise
          }
        } catch (e: IllegalStateException) {
          throw noLicenseViewFailure(e, -157715723709193188L, 11257246711190L)
        }
        // Reached only when isLicensed is true, since the null and false cases returned earlier.
        setContent(panel, content)
        // Comes after setContent so the content is already in place. Once terminated, the handler
        // is no longer called, so a later false value cannot replace the content.
        checkingForLicenseLifetime.terminate()
      } catch (e: IllegalStateException) {
        // Covers failures from the no-license view and from installing the licensed content alike,
        // through the factory in cell 14.
        throw licensedStageFailure(e, -157715723709193188L, 11257246711190L)
      }
    }
  return panel
}

/**
 * Builds an outer row marked resizable, which holds a vertically centred inner panel. The inner
 * panel has two grey, centred message lines followed by the shared learn-more link.
 */
private fun createLicenseLoadingView(): DialogPanel {
  return panel {
    row {
      panel {
        row {
          cell(SimpleColoredComponent().apply {
            // Each decodeString argument is computed from constants. For example,
            // (-2331).toChar().code is 63205, because toChar keeps only the low 16 bits. The
            // decoded text is passed to DotTraceBundle.message.
            append(DotTraceBundle.message(decodeString(84671220 + (-2331).toChar().code, -84802290 + (-85).toChar().code, 119344340974760L.toInt())), SimpleTextAttributes.GRAY_ATTRIBUTES)
          }).align(AlignX.CENTER).customize(UnscaledGaps.EMPTY)
        }
        row {
          cell(SimpleColoredComponent().apply {
            // The second message line has the same layout as the first: centred with the gaps set
            // to empty, and it shares the grey attributes.
            append(DotTraceBundle.message(decodeString(-22544040 + (-13142).toChar().code, 22544040 - (-16555).toChar().code, 95691848844145L.toInt())), SimpleTextAttributes.GRAY_ATTRIBUTES)
          }).align(AlignX.CENTER).customize(UnscaledGaps.EMPTY)
        }
        // This row is shared with createNoLicenseView, so both views show the same link and help
        // topic.
        learnMoreRow()
      }.align(AlignY.CENTER)
    }.resizableRow()
  }
}

/**
 * Adds a centred link row to the receiver panel and returns the row. Clicking the link opens a
 * help topic through HelpManager, using an id from decodeString.
 */
private fun Panel.learnMoreRow(): Row {
  return row {
    link(DotTraceBundle.message(decodeString(-1459202310 - 8076, -1459202310 - 17156, 14154753014295L.toInt()))) {
      HelpManager.getInstance().invokeHelp(decodeString(-1372565040 - (-5952).toChar().code, -1372696110 + (-17926).toChar().code, 102678410503279L.toInt()))
    }.applyToComponent {
      // Gives the link the context-help icon.
      setContextHelpIcon()
      // Keeps the link out of keyboard focus traversal, so it is reached only by mouse.
      setFocusable(false)
    }.align(AlignX.CENTER)
  }
}

/**
 * Builds the same centred, resizable layout as the loading view: one grey message, the learn-more
 * row, and a nested centred row with two buttons.
 */
private fun createNoLicenseView(): DialogPanel {
  return panel {
    row {
      panel {
        row {
          cell(SimpleColoredComponent().apply {
            append(DotTraceBundle.message(decodeString(1759745820 + 12889, -1759745820 - 12909, 98244841669645L.toInt())), SimpleTextAttributes.GRAY_ATTRIBUTES)
          }).align(AlignX.CENTER).customize(UnscaledGaps.EMPTY)
        }
        learnMoreRow()
        row {
          panel {
            row {
              // On click, the first button gathers a CheckLicense from cell 16, an activation type
              // from cell 17 and a profiler type from cell 18. It passes them, with null as the
              // second argument, to the void action site in cell 15.
              button(DotTraceBundle.message(decodeString(-1841402430 - (-24236), -1841402430 - (-14798), 132076992889099L.toInt()))) {
                activateFromFirstButton(checkLicenseForFirstButton(6290304463054503064L, 4045522884379L), null, firstButtonActivationType(6289629880591590211L, 4045522884379L), firstButtonProfilerType(6287660856477023585L, 4045522884379L), 6289834609762996545L, 4045522884379L)
              }
              // The second button follows the same pattern through cells 20, 21 and 22 into the
              // action site in cell 19. Its decodeString call shares its salt with the first
              // button's.
              button(DotTraceBundle.message(decodeString(-1841402430 - (-24237), -1841402430 + (-32373).toChar().code, 132076992889099L.toInt()))) {
                activateFromSecondButton(checkLicenseForSecondButton(3935834423214644557L, 72254518474446L), null, secondButtonActivationType(3935412095987811787L, 72254518474446L), secondButtonProfilerType(3933612965716860084L, 72254518474446L), 3935223971988762772L, 72254518474446L)
              }.applyToComponent {
                // This client property only changes how the button is drawn, using the Darcula
                // default style. It does not make the button the root pane's default button.
                ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
              }
            }
          }.align(AlignX.CENTER)
        }
      }.align(AlignY.CENTER)
    }.resizableRow()
  }
}

/**
 * Replaces the panel's single child with newContent. It revalidates the enclosing root pane when
 * one exists and the guard is null, and it repaints the panel in every case where no exception is
 * thrown.
 */
private fun setContent(panel: NonOpaquePanel, newContent: Component) {
  // A non-null guard skips revalidating the root pane
  val guard = setContentGuard(2790722833747814082L, 78642894481122L)
  // Clearing first means the panel never holds more than the one child added below, whichever view
  // was shown before.
  panel.removeAll()
  try {
    val rootPane: JRootPane? = try {
      // The decoded string is passed as the layout constraint. How it is read depends on the
      // panel's layout manager.
      panel.add(newContent, decodeString(2043250230 + (-6817).toChar().code, -2043250230 - (-4492).toChar().code, 78642894481122L.toInt()))
      // rootPane is null while the panel is not yet in a window, and then nothing is revalidated.
      if (guard != null) null else panel.rootPane
    } catch (e: IllegalStateException) {
      // Wraps through cell 6, and then through cell 7 at the outer catch.
      throw contentAddFailure(e, 2791074919413923688L, 78642894481122L)
    }
    rootPane?.revalidate()
  } catch (e: IllegalStateException) {
    throw contentUpdateFailure(e, 2791074919413923688L, 78642894481122L)
  }
  // Runs even when revalidation was skipped, so the panel is redrawn after its child changes.
  panel.repaint()
}

/**
 * Returns the decoded string for the slot chosen by code, salt and 0x4d75. The slot must fall in
 * 0..17, or the array access throws. Decoding happens once per slot, and later calls return the
 * cached instance.
 */
private fun decodeString(code: Int, offset: Int, salt: Int): String {
  // The result is masked to 16 bits, so only the low halves of code and salt decide the slot.
  val slot: Int = (code xor salt xor 0x4d75) and 0xffff
  if (decodedStrings[slot] == null) {
    // The !! cannot fail for an in-range slot, because buildEncodedStrings fills all 18 entries.
    val chars: CharArray = encodedStrings[slot]!!.toCharArray()
    // The base is looked up from the low byte of the encoded first char. Bytes 0 to 254 have their
    // own entries, and 255 falls to the else branch.
    val base: Int = when (chars[0].code and 255) {
      0 -> 201
      1 -> 159
      2 -> 227
      3 -> 93
      4 -> 81
      5 -> 238
      6 -> 47
      7 -> 11
      8 -> 139
      9 -> 70
      10 -> 51
      11 -> 194
      12 -> 49
      13 -> 176
      14 -> 16
      15 -> 220
      16 -> 56
      17 -> 168
      18 -> 69
      19 -> 63
      20 -> 55
      21 -> 162
      22 -> 191
      23 -> 216
      24 -> 143
      25 -> 10
      26 -> 7
      27 -> 101
      28 -> 12
      29 -> 68
      30 -> 90
      31 -> 206
      32 -> 75
      33 -> 226
      34 -> 154
      35 -> 211
      36 -> 14
      37 -> 221
      38 -> 166
      39 -> 155
      40 -> 170
      41 -> 95
      42 -> 172
      43 -> 15
      44 -> 254
      45 -> 80
      46 -> 82
      47 -> 245
      48 -> 249
      49 -> 132
      50 -> 248
      51 -> 217
      52 -> 149
      53 -> 46
      54 -> 179
      55 -> 148
      56 -> 36
      57 -> 102
      58 -> 118
      59 -> 193
      60 -> 142
      61 -> 186
      62 -> 26
      63 -> 33
      64 -> 196
      65 -> 230
      66 -> 135
      67 -> 151
      68 -> 184
      69 -> 219
      70 -> 164
      71 -> 106
      72 -> 128
      73 -> 140
      74 -> 207
      75 -> 197
      76 -> 177
      77 -> 43
      78 -> 205
      79 -> 3
      80 -> 202
      81 -> 125
      82 -> 83
      83 -> 91
      84 -> 66
      85 -> 65
      86 -> 54
      87 -> 77
      88 -> 78
      89 -> 232
      90 -> 246
      91 -> 116
      92 -> 251
      93 -> 242
      94 -> 253
      95 -> 86
      96 -> 5
      97 -> 76
      98 -> 189
      99 -> 13
      100 -> 59
      101 -> 32
      102 -> 41
      103 -> 138
      104 -> 124
      105 -> 94
      106 -> 92
      107 -> 146
      108 -> 44
      109 -> 23
      110 -> 98
      111 -> 50
      112 -> 188
      113 -> 0
      114 -> 247
      115 -> 178
      116 -> 158
      117 -> 199
      118 -> 233
      119 -> 152
      120 -> 39
      121 -> 18
      122 -> 163
      123 -> 61
      124 -> 79
      125 -> 53
      126 -> 87
      127 -> 126
      128 -> 203
      129 -> 119
      130 -> 20
      131 -> 169
      132 -> 60
      133 -> 141
      134 -> 52
      135 -> 38
      136 -> 231
      137 -> 115
      138 -> 37
      139 -> 103
      140 -> 145
      141 -> 105
      142 -> 2
      143 -> 96
      144 -> 183
      145 -> 45
      146 -> 133
      147 -> 210
      148 -> 156
      149 -> 222
      150 -> 21
      151 -> 223
      152 -> 127
      153 -> 137
      154 -> 198
      155 -> 237
      156 -> 165
      157 -> 134
      158 -> 112
      159 -> 212
      160 -> 213
      161 -> 224
      162 -> 71
      163 -> 109
      164 -> 104
      165 -> 64
      166 -> 88
      167 -> 4
      168 -> 30
      169 -> 34
      170 -> 27
      171 -> 17
      172 -> 114
      173 -> 131
      174 -> 161
      175 -> 214
      176 -> 136
      177 -> 67
      178 -> 40
      179 -> 235
      180 -> 84
      181 -> 122
      182 -> 182
      183 -> 250
      184 -> 72
      185 -> 144
      186 -> 234
      187 -> 100
      188 -> 173
      189 -> 160
      190 -> 117
      191 -> 243
      192 -> 174
      193 -> 99
      194 -> 240
      195 -> 239
      196 -> 208
      197 -> 58
      198 -> 229
      199 -> 153
      200 -> 190
      201 -> 29
      202 -> 85
      203 -> 130
      204 -> 110
      205 -> 218
      206 -> 62
      207 -> 200
      208 -> 236
      209 -> 225
      210 -> 187
      211 -> 215
      212 -> 241
      213 -> 228
      214 -> 120
      215 -> 57
      216 -> 167
      217 -> 111
      218 -> 147
      219 -> 35
      220 -> 255
      221 -> 22
      222 -> 209
      223 -> 31
      224 -> 73
      225 -> 97
      226 -> 171
      227 -> 19
      228 -> 150
      229 -> 1
      230 -> 244
      231 -> 107
      232 -> 129
      233 -> 25
      234 -> 204
      235 -> 175
      236 -> 195
      237 -> 181
      238 -> 74
      239 -> 123
      240 -> 48
      241 -> 192
      242 -> 252
      243 -> 185
      244 -> 121
      245 -> 24
      246 -> 113
      247 -> 42
      248 -> 6
      249 -> 157
      250 -> 9
      251 -> 28
      252 -> 108
      253 -> 180
      254 -> 89
      else -> 8
    }
    // offset is used only here. Its xor with salt supplies the two starting keys.
    val mixed = offset xor salt
    // The key is the low byte of mixed minus base, wrapped into 0..255. For example, a low byte of
    // 10 with a base of 70 gives -60, which becomes 196.
    var evenKey = (mixed and 0xff) - base
    if (evenKey < 0) {
      evenKey += 256
    }
    // The odd key uses bits 8 to 15 of mixed in the same way, so even and odd positions start from
    // independent keys.
    var oddKey = ((mixed and 0xffff) ushr 8) - base
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions form two lanes with separate keys. Once a char is decoded, its lane's
    // key is rotated right by 3 within 8 bits and xored with the decoded char. Each char therefore
    // depends on every earlier char in its lane.
    for (index in chars.indices) {
      if (index % 2 == 0) {
        chars[index] = (chars[index].code xor evenKey).toChar()
        // The rotation turns 9 (00001001) into 33 (00100001). The char is xored in next, and the
        // mask keeps the key in 0..255.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
      } else {
        chars[index] = (chars[index].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
      }
    }
    // The result is interned and cached, so repeated calls return the same String instance.
    decodedStrings[slot] = String(chars).intern()
  }
  return decodedStrings[slot]!!
}

/**
 * Returns its argument unchanged.
 */
private fun asIllegalState(ex: IllegalStateException): IllegalStateException {
  return ex
}

/**
 * Returns the static method a on Bootstrap, with the bootstrap type, and caches it in cell 1. Each
 * call site below links through this handle.
 */
private fun bootstrapHandle(): MethodHandle {
  var cached = CallSiteLinkage.cells.get(1)
  if (cached == null) {
    try {
      // A failed lookup is stored in the cell as well. Later calls then rethrow the same
      // LinkageError and do not retry the lookup.
      cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Bootstrap::class.java, "a", bootstrapType()), null)
    } catch (error: ReflectiveOperationException) {
      // Reflective exceptions are converted into the matching LinkageError by failure before being
      // stored.
      cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
    } catch (error: LinkageError) {
      cached = CallSiteLinkage.keep(1, null, error)
    }
  }
  // get throws the stored error if there is one. Otherwise it returns the handle.
  return cached.get() as MethodHandle
}

/**
 * Holds either a linked value or the LinkageError from the attempt to link it. get returns the
 * first or throws the second.
 */
private class CallSiteLinkage private constructor(private val value: Any?, private val error: LinkageError?) {
  fun get(): Any? {
    if (error != null) {
      throw error
    }
    return value
  }

  companion object {
    /**
     * There are 23 cells, indexed 0 to 22. Cell 1 holds the bootstrap handle, and each other cell
     * holds the call site of one function below.
     */
    val cells = AtomicReferenceArray<CallSiteLinkage>(23)

    fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
      // Only the first writer to an empty cell succeeds. A thread that loses the race gets the
      // winner's entry back, so all callers agree on one result.
      cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
      return cells.get(cell)
    }

    /**
     * Calls the bootstrap handle with the lookup, name and type. It accepts the result only if it
     * is a CallSite whose target type equals arguments[2], the requested MethodType.
     */
    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
      try {
        val result = bootstrap.invokeWithArguments(*arguments)
        if (result !is CallSite) throw ClassCastException()
        if (result.target.type() != arguments[2]) throw WrongMethodTypeException()
        return result
      } catch (error: Error) {
        // Errors pass through as they are, while any other throwable is wrapped in
        // BootstrapMethodError.
        throw error
      } catch (error: Throwable) {
        throw BootstrapMethodError(error)
      }
    }

    /**
     * Requires a bootstrap handle with at least two parameters, the first of type Lookup. The
     * result is passed through an identity handle for the class in arguments[2], which checks its
     * type.
     */
    fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
        return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
      } catch (error: Error) {
        throw error
      } catch (error: Throwable) {
        throw BootstrapMethodError(error)
      }
    }

    /**
     * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to
     * IllegalAccessError, NoSuchMethodError and NoSuchFieldError. Anything else becomes
     * IncompatibleClassChangeError. A cause that is already a LinkageError is returned directly.
     */
    fun failure(thrown: ReflectiveOperationException): LinkageError {
      if (thrown.cause is LinkageError) return thrown.cause as LinkageError
      var error: LinkageError = IncompatibleClassChangeError(thrown.message)
      if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
      if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
      if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
      // The cause is the original cause when one exists, and otherwise the reflective exception
      // itself.
      error.initCause(if (thrown.cause != null) thrown.cause else thrown)
      return error
    }

    /**
     * The cast to T is erased at run time, so any throwable, checked ones included, is thrown
     * unwrapped. The declared return type lets callers write throw pass(...).
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
      throw thrown as T
    }
  }
}

/**
 * Builds the signature (Lookup, String, MethodType) returning CallSite, which bootstrapHandle uses
 * to look up a.
 */
private fun bootstrapType(): MethodType {
  // The cast to a non-null array holds because every slot is set before the array is used. The
  // other type builders rely on the same rule.
  val types = arrayOfNulls<Class<*>>(3) as Array<Class<*>>
  types[0] = MethodHandles.Lookup::class.java
  types[1] = String::class.java
  types[2] = MethodType::class.java
  return MethodType.methodType(CallSite::class.java, types)
}

/**
 * Builds (Object, long, long) returning void, the type for cell 0 that runLicenseCheck uses.
 */
private fun voidSiteType(): MethodType {
  val types = arrayOfNulls<Class<*>>(3) as Array<Class<*>>
  types[0] = Any::class.java
  types[1] = java.lang.Long.TYPE
  types[2] = java.lang.Long.TYPE
  return MethodType.methodType(Void.TYPE, types)
}

/**
 * Builds (long, long) returning CheckLicense, shared by cells 2, 4, 16 and 20.
 */
private fun licenseSiteType(): MethodType {
  val types = arrayOfNulls<Class<*>>(2) as Array<Class<*>>
  types[0] = java.lang.Long.TYPE
  types[1] = java.lang.Long.TYPE
  return MethodType.methodType(CheckLicense::class.java, types)
}

/**
 * Builds (Object, long, long) returning RdProperty, used by cell 3.
 */
private fun propertySiteType(): MethodType {
  val types = arrayOfNulls<Class<*>>(3) as Array<Class<*>>
  types[0] = Any::class.java
  types[1] = java.lang.Long.TYPE
  types[2] = java.lang.Long.TYPE
  return MethodType.methodType(RdProperty::class.java, types)
}

/**
 * Builds (long, long) returning a String array, used by both guard sites in cells 5 and 8.
 */
private fun stringsSiteType(): MethodType {
  val types = arrayOfNulls<Class<*>>(2) as Array<Class<*>>
  types[0] = java.lang.Long.TYPE
  types[1] = java.lang.Long.TYPE
  return MethodType.methodType(Array<String>::class.java, types)
}

/**
 * Builds (Object, long, long) returning IllegalStateException, used by the eight exception
 * factories in cells 6, 7 and 9 to 14.
 */
private fun exceptionSiteType(): MethodType {
  val types = arrayOfNulls<Class<*>>(3) as Array<Class<*>>
  types[0] = Any::class.java
  types[1] = java.lang.Long.TYPE
  types[2] = java.lang.Long.TYPE
  return MethodType.methodType(IllegalStateException::class.java, types)
}

/**
 * Builds four Object parameters and two longs returning void, used by the button actions in cells
 * 15 and 19.
 */
private fun buttonActionSiteType(): MethodType {
  val types = arrayOfNulls<Class<*>>(6) as Array<Class<*>>
  types[0] = Any::class.java
  types[1] = Any::class.java
  types[2] = Any::class.java
  types[3] = Any::class.java
  types[4] = java.lang.Long.TYPE
  types[5] = java.lang.Long.TYPE
  return MethodType.methodType(Void.TYPE, types)
}

/**
 * Builds (long, long) returning CollectorProfilerActivationType, used by cells 17 and 21.
 */
private fun activationSiteType(): MethodType {
  val types = arrayOfNulls<Class<*>>(2) as Array<Class<*>>
  types[0] = java.lang.Long.TYPE
  types[1] = java.lang.Long.TYPE
  return MethodType.methodType(CollectorProfilerActivationType::class.java, types)
}

/**
 * Builds (long, long) returning CollectorProfilerType, used by cells 18 and 22.
 */
private fun profilerSiteType(): MethodType {
  val types = arrayOfNulls<Class<*>>(2) as Array<Class<*>>
  types[0] = java.lang.Long.TYPE
  types[1] = java.lang.Long.TYPE
  return MethodType.methodType(CollectorProfilerType::class.java, types)
}

/**
 * Links cell 0 on first use and then invokes it. Every function below follows the same pattern,
 * each with its own cell and site type.
 */
private fun runLicenseCheck(p0: Any?, p1: Long, p2: Long) {
  var candidate = CallSiteLinkage.cells.get(0)
  if (candidate == null) {
    try {
      // The site name is empty, so the bootstrap method receives only the lookup and the requested
      // type.
      candidate = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSiteType()), null)
    } catch (error: LinkageError) {
      // A linking failure is stored, so every later call throws the same error again.
      candidate = CallSiteLinkage.keep(0, null, error)
    }
  }
  try {
    ((candidate.get()) as CallSite).target.invoke(p0, p1, p2)
  } catch (thrown: Throwable) {
    // pass throws the original throwable unwrapped. This throw is never reached and only satisfies
    // the compiler.
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Returns the CheckLicense from cell 2. Unlike the invoke used for the void sites, invokeExact
 * applies no argument or return conversion.
 */
private fun checkLicenseForRun(p0: Long, p1: Long): CheckLicense {
  var candidate = CallSiteLinkage.cells.get(2)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", licenseSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(2, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1) as CheckLicense
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

@Suppress("UNCHECKED_CAST")
private fun licenseProperty(p0: Any?, p1: Long, p2: Long): RdProperty<Boolean?> {
  var candidate = CallSiteLinkage.cells.get(3)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", propertySiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(3, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1, p2) as RdProperty<Boolean?>
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Uses cell 4 with the same site type as cell 2. It is linked separately, so the two sites may
 * bind to different targets.
 */
private fun checkLicenseForProperty(p0: Long, p1: Long): CheckLicense {
  var candidate = CallSiteLinkage.cells.get(4)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", licenseSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(4, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1) as CheckLicense
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Returns the guard used by setContent, from cell 5. A non-null array means the root pane is not
 * revalidated.
 */
private fun setContentGuard(p0: Long, p1: Long): Array<String>? {
  var candidate = CallSiteLinkage.cells.get(5)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringsSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(5, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1) as Array<String>?
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Builds the exception thrown when adding content fails, from cell 6.
 */
private fun contentAddFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException {
  var candidate = CallSiteLinkage.cells.get(6)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(6, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Builds the outer exception for setContent, from cell 7. It wraps whatever cell 6 produced.
 */
private fun contentUpdateFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException {
  var candidate = CallSiteLinkage.cells.get(7)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(7, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Returns the guard from cell 8 that the license handler checks on every emission.
 */
private fun licenseStateGuard(p0: Long, p1: Long): Array<String>? {
  var candidate = CallSiteLinkage.cells.get(8)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringsSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(8, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1) as Array<String>?
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Builds the innermost exception for the loading check, from cell 9.
 */
private fun loadingCheckFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException {
  var candidate = CallSiteLinkage.cells.get(9)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(9, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Builds the exception from cell 10 that wraps failures of the loading view stage.
 */
private fun loadingViewFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException {
  var candidate = CallSiteLinkage.cells.get(10)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(10, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Builds the outermost exception from cell 11 for the loading stage.
 */
private fun loadingStageFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException {
  var candidate = CallSiteLinkage.cells.get(11)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(11, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Builds the innermost exception for the no-license check, from cell 12.
 */
private fun noLicenseCheckFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException {
  var candidate = CallSiteLinkage.cells.get(12)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(12, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Builds the exception from cell 13 that wraps failures of the no-license view stage.
 */
private fun noLicenseViewFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException {
  var candidate = CallSiteLinkage.cells.get(13)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(13, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Builds the outermost exception from cell 14, covering both the no-license view and the
 * installation of licensed content.
 */
private fun licensedStageFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException {
  var candidate = CallSiteLinkage.cells.get(14)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(14, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Performs the first button's action through cell 15, using invoke so the Object and long
 * arguments are adapted to the site type.
 */
private fun activateFromFirstButton(p0: Any?, p1: Any?, p2: Any?, p3: Any?, p4: Long, p5: Long) {
  var candidate = CallSiteLinkage.cells.get(15)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", buttonActionSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(15, null, error)
    }
  }
  try {
    ((candidate.get()) as CallSite).target.invoke(p0, p1, p2, p3, p4, p5)
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Returns the CheckLicense passed to the first button's action, from cell 16.
 */
private fun checkLicenseForFirstButton(p0: Long, p1: Long): CheckLicense {
  var candidate = CallSiteLinkage.cells.get(16)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", licenseSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(16, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1) as CheckLicense
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Returns the first button's activation type, from cell 17.
 */
private fun firstButtonActivationType(p0: Long, p1: Long): CollectorProfilerActivationType {
  var candidate = CallSiteLinkage.cells.get(17)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", activationSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(17, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1) as CollectorProfilerActivationType
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Returns the first button's profiler type, from cell 18.
 */
private fun firstButtonProfilerType(p0: Long, p1: Long): CollectorProfilerType {
  var candidate = CallSiteLinkage.cells.get(18)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", profilerSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(18, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1) as CollectorProfilerType
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Performs the second button's action through cell 19, with the same signature as the first
 * button's action.
 */
private fun activateFromSecondButton(p0: Any?, p1: Any?, p2: Any?, p3: Any?, p4: Long, p5: Long) {
  var candidate = CallSiteLinkage.cells.get(19)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", buttonActionSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(19, null, error)
    }
  }
  try {
    ((candidate.get()) as CallSite).target.invoke(p0, p1, p2, p3, p4, p5)
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Returns the CheckLicense for the second button, from cell 20.
 */
private fun checkLicenseForSecondButton(p0: Long, p1: Long): CheckLicense {
  var candidate = CallSiteLinkage.cells.get(20)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", licenseSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(20, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1) as CheckLicense
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Returns the second button's activation type, from cell 21.
 */
private fun secondButtonActivationType(p0: Long, p1: Long): CollectorProfilerActivationType {
  var candidate = CallSiteLinkage.cells.get(21)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", activationSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(21, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1) as CollectorProfilerActivationType
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}

/**
 * Returns the second button's profiler type, from cell 22, the last cell in the table.
 */
private fun secondButtonProfilerType(p0: Long, p1: Long): CollectorProfilerType {
  var candidate = CallSiteLinkage.cells.get(22)
  if (candidate == null) {
    try {
      candidate = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", profilerSiteType()), null)
    } catch (error: LinkageError) {
      candidate = CallSiteLinkage.keep(22, null, error)
    }
  }
  try {
    return ((candidate.get()) as CallSite).target.invokeExact(p0, p1) as CollectorProfilerType
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<RuntimeException>(thrown)
  }
}
