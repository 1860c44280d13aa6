/*
 * Lets the user pick a profiling configuration from a list popup and hands it back to a suspended
 * caller. Two entry points read the active id and the configuration list from the solution's
 * profiling configurations host. One does this for a given OS and runtime, the other for unit
 * tests, and both pass these values with a write-back callback to a shared selector. The selector
 * stores the chosen id and resumes with the configuration, or cancels the caller when the popup or
 * editor dialog is closed another way. Private helpers unpack an encoded string table when the
 * file's properties are initialized and decode entries on demand, caching each one by slot.
 */
package com.jetbrains.dotProfiler.configurations.run.configurations

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.jetbrains.dotProfiler.actions.attach.ConfigurationEntry
import com.jetbrains.dotProfiler.actions.attach.ConfigurationsStep
import com.jetbrains.dotProfiler.actions.attach.EditConfigurations
import com.jetbrains.dotProfiler.actions.attach.profileButtonPresentation
import com.jetbrains.dotProfiler.actions.profile.ProfileButton
import com.jetbrains.dotProfiler.actions.profile.showProfilingConfigurationsEditorDialog
import com.jetbrains.dotProfiler.any
import com.jetbrains.dotProfiler.getActiveConfiguration
import com.jetbrains.dotProfiler.getAllConfigurations
import com.jetbrains.dotProfiler.setActiveConfiguration
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.rd.ui.bedsl.extensions.valueOrEmpty
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.ProfilingAction
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

suspend fun showProfileConfigurationSelectorPopupForOsAndRuntime(
  project: Project?,
  osAndRuntime: OsAndRuntime,
  executorType: ExecutorType,
): ConfigurationView? {
  // A missing project throws CancellationException, so a calling coroutine is cancelled rather
  // than given a null result.
  if (project == null) throw CancellationException(decodeString(666701929, 666712752, 136540638581052L.toInt()))
  val model = project.solution.dotProfilingConfigurationsHost
  // The callback writes the pick back through setActiveConfiguration for the same OS and runtime.
  // A null configuration list becomes empty, which leaves only the edit entry in the popup.
  return showProfileConfigurationSelectorPopup(
    project = project,
    osAndRuntime = osAndRuntime,
    selectId = { configurationId -> model.setActiveConfiguration(osAndRuntime, configurationId) },
    activeConfigurationId = model.getActiveConfiguration(osAndRuntime),
    configurationModels = model.getAllConfigurations(osAndRuntime).orEmpty(),
    profilingAction = ProfilingAction.Profile,
    popupHeader = DotTraceBundle.message(decodeString(666701928, 666713563, 136540638581052L.toInt())),
    executorFilter = executorType,
  )
}

suspend fun selectProfileConfigurationForUnitTests(project: Project?): ConfigurationView? {
  if (project == null) throw CancellationException(decodeString(1329221214, 1329214591, 93444274245385L.toInt()))
  val model = project.solution.dotProfilingConfigurationsHost
  // The test configuration property is read and written directly, OsAndRuntime.any is passed on to
  // the editor dialog, and no executor filter is applied.
  val osAndRuntime = OsAndRuntime.any

  return showProfileConfigurationSelectorPopup(
    project = project,
    osAndRuntime = osAndRuntime,
    selectId = { configurationId -> model.activeProfileTestsConfiguration.value = configurationId },
    activeConfigurationId = model.activeProfileTestsConfiguration.value,
    configurationModels = model.allProfileTestsConfigurations.valueOrEmpty(),
    profilingAction = ProfilingAction.UnitTests,
    popupHeader = DotTraceBundle.message(decodeString(1329221215, 1329205996, 93444274245385L.toInt())),
    executorFilter = null,
  )
}

// Suspendable selector popup. `selectId` stores the picked configuration id as the caller's active configuration.
suspend fun showProfileConfigurationSelectorPopup(
  project: Project,
  osAndRuntime: OsAndRuntime,
  selectId: (ConfigurationId?) -> Unit,
  activeConfigurationId: ConfigurationId?,
  configurationModels: List<ConfigurationView>,
  profilingAction: ProfilingAction,
  popupHeader: String,
  executorFilter: ExecutorType?,
): ConfigurationView? = suspendCancellableCoroutine { continuation ->
  fun select(configuration: ConfigurationView?) {
    // A null configuration stores a null id through the caller's callback.
    selectId(configuration?.id)
  }

  // The id is stored before resuming, so the caller's active configuration is already updated when
  // the coroutine continues with the returned view.
  fun profile(configuration: ConfigurationView) {
    select(configuration)
    continuation.resume(configuration)
  }

  // With a filter, only views whose executorType equals it are kept; if none match, the popup
  // shows just the edit entry.
  val filtered = if (executorFilter != null)
    configurationModels.filter { it.executorType == executorFilter }
  else
    configurationModels

  // Reorder so the active configuration comes first; preserves the rest in original order.
  val ordered = filtered.withIndex()
    .sortedBy { if (it.value.id == activeConfigurationId) -1 else it.index }
    .map { it.value }

  // sortedBy is stable, and the active view gets key -1 while every other view keeps its index.
  // For [A, B, C] with C active, the keys are 0, 1 and -1, which gives [C, A, B]. Each entry
  // profiles its own view.
  val popupEntries = ordered.map { view -> ConfigurationEntry(project, view) { profile(view) } }
  // The editor dialog's first callback stores a configuration but still cancels, so the choice
  // persists without being returned. Only its Profile button resumes with a result.
  val editConfigurationsEntry = EditConfigurations {
    showProfilingConfigurationsEditorDialog(
      project, profilingAction, osAndRuntime,
      null,
      { config ->
        select(config)
        continuation.cancel()
      },
      { continuation.cancel() },
      ProfileButton(profileButtonPresentation) { config -> profile(config) },
      executorFilter,
    )
  }

  // The edit entry is always appended after the configuration entries, so it is present even when
  // the list is empty.
  val popup = JBPopupFactory.getInstance().createListPopup(
    ConfigurationsStep(popupHeader, popupEntries + listOf(editConfigurationsEntry)),
  )
  popup.addListener(object : JBPopupListener {
    override fun onClosed(event: LightweightWindowEvent) {
      // Closing the popup without choosing an entry cancels the selection.
      if (!event.isOk) continuation.cancel()
    }
  })
  // The coroutine stays suspended after the popup is shown until an entry, the dialog, or the
  // close listener resumes or cancels it.
  popup.showCenteredInCurrentWindow(project)
}

// Encoded string table and the cache of its decoded entries.
private val encodedStrings: Array<String?> = unpackStrings()
/**
 * Each slot stays null until decodeString fills it, so every string is decoded at most once.
 */
private val decodedStrings: Array<String?> = arrayOfNulls(5)

/**
 * Each blob holds several strings. The first string's length is given, and the character right
 * after each string gives the length of the next one.
 */
private fun unpackStrings(): Array<String?> {
  val strings = arrayOfNulls<String>(5)
  var count = 0
  // The strings from both blobs fill the five slots in order through the shared counter.
  for ((blob, firstLength, mask) in listOf(Triple("xxxxxxxxxx\bxxxxxxxx\bxxxxxxxx", 10, 50), Triple("xxxxxxxxxxxxxxxxxxxxxxxxxxx\bxxxxxxxx", 27, 87))) {
    var start = 0
    var chunkLength = firstLength
    while (true) {
      val chars = blob.substring(start, start + chunkLength).toCharArray()
      for (index in chars.indices) {
        // Each character is XORed with the blob's mask combined with a per-position key from
        // chunkKey, and the key pattern repeats every seven characters.
        chars[index] = (chars[index].code xor (mask xor chunkKey(index % 7))).toChar()
      }
      strings[count++] = String(chars).intern()
      val next = start + chunkLength
      // Reaching or passing the blob's end stops the loop; otherwise the length character is
      // consumed and skipped.
      if (next >= blob.length) break
      chunkLength = blob[next].code
      start = next + 1
    }
  }
  return strings
}

/**
 * Called with index % 7, so position 6 falls to the default branch.
 */
private fun chunkKey(position: Int): Int = when (position) {
  0 -> 65
  1 -> 19
  2 -> 61
  3 -> 59
  4 -> 108
  5 -> 104
  else -> 31
}

private fun decodeString(index: Int, seed: Int, salt: Int): String {
  // The slot comes from index and salt mixed with a fixed constant, keeping the low 16 bits. It
  // must land inside the five-entry arrays.
  val slot = (index xor salt xor 0xffff8155.toInt()) and 0xffff
  decodedStrings[slot]?.let { return it }
  val chars = encodedStrings[slot]!!.toCharArray()
  // The first encoded character's low byte picks a shift from the substitution table, and this
  // shift lowers both starting keys.
  val shift = substitution(chars[0].code and 0xff)
  val mixed = seed xor salt
  // Even and odd positions use separate keys taken from the low and second bytes of seed xor salt,
  // wrapped into 0..255. For example, mixed 0x1234 with shift 0x40 gives even 0x34 - 0x40 + 256 =
  // 0xF4 and odd 0x12 - 0x40 + 256 = 0xD2.
  var evenKey = (mixed and 0xff) - shift
  if (evenKey < 0) evenKey += 256
  var oddKey = ((mixed and 0xffff) ushr 8) - shift
  if (oddKey < 0) oddKey += 256
  for (position in chars.indices) {
    if (position % 2 == 0) {
      chars[position] = (chars[position].code xor evenKey).toChar()
      // After each character, its key is rotated right by three bits within a byte and XORed with
      // the decoded character. Each output therefore depends on every earlier character in the
      // same parity.
      evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
    } else {
      chars[position] = (chars[position].code xor oddKey).toChar()
      oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
    }
  }
  val decoded = String(chars).intern()
  decodedStrings[slot] = decoded
  return decoded
}

/**
 * Maps a byte value to another byte value. Inputs outside 0..254, including 255, take the default
 * branch.
 */
private fun substitution(value: Int): Int = when (value) {
  0 -> 221
  1 -> 36
  2 -> 155
  3 -> 202
  4 -> 18
  5 -> 158
  6 -> 167
  7 -> 214
  8 -> 97
  9 -> 161
  10 -> 181
  11 -> 165
  12 -> 107
  13 -> 58
  14 -> 252
  15 -> 157
  16 -> 164
  17 -> 220
  18 -> 10
  19 -> 250
  20 -> 68
  21 -> 124
  22 -> 169
  23 -> 12
  24 -> 16
  25 -> 180
  26 -> 205
  27 -> 83
  28 -> 123
  29 -> 197
  30 -> 112
  31 -> 182
  32 -> 244
  33 -> 222
  34 -> 44
  35 -> 35
  36 -> 70
  37 -> 59
  38 -> 231
  39 -> 210
  40 -> 140
  41 -> 166
  42 -> 144
  43 -> 30
  44 -> 50
  45 -> 242
  46 -> 207
  47 -> 162
  48 -> 61
  49 -> 105
  50 -> 131
  51 -> 215
  52 -> 127
  53 -> 19
  54 -> 247
  55 -> 177
  56 -> 203
  57 -> 174
  58 -> 193
  59 -> 184
  60 -> 65
  61 -> 41
  62 -> 175
  63 -> 230
  64 -> 114
  65 -> 138
  66 -> 141
  67 -> 74
  68 -> 187
  69 -> 176
  70 -> 195
  71 -> 22
  72 -> 78
  73 -> 28
  74 -> 190
  75 -> 234
  76 -> 32
  77 -> 189
  78 -> 206
  79 -> 226
  80 -> 120
  81 -> 87
  82 -> 251
  83 -> 94
  84 -> 171
  85 -> 109
  86 -> 246
  87 -> 192
  88 -> 254
  89 -> 29
  90 -> 84
  91 -> 245
  92 -> 82
  93 -> 100
  94 -> 122
  95 -> 163
  96 -> 209
  97 -> 152
  98 -> 212
  99 -> 48
  100 -> 89
  101 -> 45
  102 -> 43
  103 -> 33
  104 -> 216
  105 -> 217
  106 -> 149
  107 -> 110
  108 -> 92
  109 -> 47
  110 -> 7
  111 -> 154
  112 -> 86
  113 -> 172
  114 -> 17
  115 -> 183
  116 -> 168
  117 -> 170
  118 -> 199
  119 -> 136
  120 -> 8
  121 -> 81
  122 -> 3
  123 -> 211
  124 -> 173
  125 -> 85
  126 -> 213
  127 -> 75
  128 -> 255
  129 -> 134
  130 -> 185
  131 -> 139
  132 -> 24
  133 -> 69
  134 -> 73
  135 -> 108
  136 -> 223
  137 -> 95
  138 -> 191
  139 -> 102
  140 -> 56
  141 -> 188
  142 -> 25
  143 -> 227
  144 -> 143
  145 -> 101
  146 -> 253
  147 -> 121
  148 -> 118
  149 -> 239
  150 -> 159
  151 -> 145
  152 -> 243
  153 -> 9
  154 -> 150
  155 -> 99
  156 -> 13
  157 -> 0
  158 -> 218
  159 -> 46
  160 -> 240
  161 -> 2
  162 -> 54
  163 -> 66
  164 -> 160
  165 -> 96
  166 -> 196
  167 -> 128
  168 -> 198
  169 -> 15
  170 -> 98
  171 -> 72
  172 -> 115
  173 -> 130
  174 -> 4
  175 -> 52
  176 -> 201
  177 -> 39
  178 -> 21
  179 -> 219
  180 -> 204
  181 -> 67
  182 -> 23
  183 -> 125
  184 -> 20
  185 -> 57
  186 -> 119
  187 -> 238
  188 -> 71
  189 -> 186
  190 -> 146
  191 -> 117
  192 -> 228
  193 -> 103
  194 -> 104
  195 -> 235
  196 -> 91
  197 -> 153
  198 -> 27
  199 -> 147
  200 -> 6
  201 -> 194
  202 -> 116
  203 -> 55
  204 -> 60
  205 -> 236
  206 -> 232
  207 -> 5
  208 -> 135
  209 -> 76
  210 -> 63
  211 -> 90
  212 -> 126
  213 -> 79
  214 -> 200
  215 -> 229
  216 -> 34
  217 -> 137
  218 -> 42
  219 -> 53
  220 -> 62
  221 -> 241
  222 -> 11
  223 -> 151
  224 -> 51
  225 -> 88
  226 -> 249
  227 -> 64
  228 -> 179
  229 -> 14
  230 -> 37
  231 -> 1
  232 -> 237
  233 -> 156
  234 -> 148
  235 -> 129
  236 -> 93
  237 -> 106
  238 -> 233
  239 -> 80
  240 -> 225
  241 -> 248
  242 -> 142
  243 -> 77
  244 -> 26
  245 -> 133
  246 -> 178
  247 -> 224
  248 -> 113
  249 -> 49
  250 -> 40
  251 -> 38
  252 -> 132
  253 -> 208
  254 -> 31
  else -> 111
}
