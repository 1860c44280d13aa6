/*
 * Attaches memory profiling to the process selected in a remote tool window, but only when
 * profiling integration is at the Full level. actionPerformed passes two bundle messages and a
 * continuation to stopCurrentSessionAndAttach. The continuation, in the background under
 * processLifetime, fetches the process info, converts it, and collects the memory attach
 * configurations keyed by id. It then calls attachConfigurations on the UI thread. The bundle keys
 * are rebuilt from character blobs when the companion initialises, and decodeString decodes each
 * one on first use and caches it.
 */
package com.jetbrains.dotMemory.actions.external

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchLongBackground
import com.intellij.openapi.rd.util.withUiContext
import com.jetbrains.dotCommon.externalAppToolWindow.actions.BaseRemoteAction
import com.jetbrains.dotMemory.DotMemoryBundle
import com.jetbrains.dotProfiler.IntegrationLevel
import com.jetbrains.dotProfiler.RiderDotProfilingService
import com.jetbrains.dotProfiler.stopCurrentSessionAndAttach
import com.jetbrains.dotTrace.utils.toProcessConfiguration
import com.jetbrains.rd.ide.model.DotMemoryRiderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.ui.bedsl.extensions.valueOrEmpty
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import java.util.UUID

class DoubleClickAttachAction : BaseRemoteAction<DotMemoryRiderModel>() {
  override fun actionPerformed(
    e: AnActionEvent,
    windowId: UUID,
    model: DotMemoryRiderModel,
    project: Project,
    processLifetime: Lifetime,
  ) {
    // toInt keeps only the low 32 bits of the literal; the result is the prefix argument for every
    // decodeString call here.
    val seed = 31829884677454L.toInt()

    if (RiderDotProfilingService.availability != IntegrationLevel.Full) return

    // With no selected process id there is nothing to attach to, so the action does nothing.
    val pid = model.selectedProcessId.value ?: return

    stopCurrentSessionAndAttach(
      DotMemoryBundle.message(decodeString(-117963000 - -27120, -117963000 - -28674, seed)),
      DotMemoryBundle.message(decodeString(-117963000 - -27121, -117963000 - -24964, seed)),
      project,
      processLifetime
    ) {
      // This runs only as the continuation handed to stopCurrentSessionAndAttach, not directly
      // from actionPerformed.
      launchAttachProfiling(pid, processLifetime, project)
    }
  }

  private fun launchAttachProfiling(pid: Int, processLifetime: Lifetime, project: Project) {
    processLifetime.launchLongBackground {
      // This suspends until the host answers, and a null reply ends the coroutine without
      // attaching.
      val processInfo = project.solution.dotProfilingConfigurationsHost.requestSingleProcess.startSuspending(processLifetime, pid)

      processInfo ?: return@launchLongBackground

      val processAndConfigurations = processInfo.toProcessConfiguration()

      // associateBy keeps the last configuration for a repeated id, and ifEmpty leaves the
      // coroutine so an empty list attaches nothing.
      val supportedConfigurations = project.solution.dotProfilingConfigurationsHost.allMemoryAttachConfigurations.valueOrEmpty()
        .associateBy { it.id }
        .ifEmpty { return@launchLongBackground }

      // attachConfigurations is switched onto the UI context because the preceding steps ran in
      // the background.
      withUiContext {
        attachConfigurations(project, supportedConfigurations, processAndConfigurations)
      }
    }
  }

  private companion object {
    /**
     * A 256-entry lookup indexed by the low byte of an entry's first character, giving the shift
     * that decodeString subtracts.
     */
    private val decodeTable =
      intArrayOf(183, 176, 157, 69, 111, 30, 133, 34, 158, 191, 73, 187, 223, 23, 155, 27, 96, 103, 238, 32, 148, 36, 80,
                 61, 182, 212, 235, 35, 44, 97, 243, 247, 234, 222, 18, 74, 17, 14, 37, 246, 29, 122, 208, 230, 7, 92, 42,
                 146, 241, 89, 207, 120, 150, 160, 188, 66, 159, 185, 130, 108, 25, 64, 46, 50, 98, 172, 184, 171, 0, 100,
                 126, 15, 20, 232, 132, 21, 12, 135, 140, 47, 136, 173, 63, 129, 244, 91, 218, 214, 161, 198, 216, 124,
                 134, 87, 142, 202, 105, 101, 102, 219, 200, 169, 211, 192, 164, 60, 95, 40, 119, 65, 28, 53, 193, 19,
                 156, 213, 81, 5, 39, 4, 245, 45, 128, 41, 58, 38, 59, 221, 113, 112, 179, 70, 139, 249, 8, 145, 186, 2,
                 77, 54, 43, 83, 175, 22, 201, 9, 107, 141, 31, 48, 237, 162, 1, 231, 6, 250, 254, 13, 152, 227, 62, 84,
                 197, 79, 226, 125, 49, 123, 67, 3, 255, 68, 165, 177, 170, 110, 253, 240, 11, 163, 85, 225, 233, 236,
                 168, 239, 51, 116, 149, 166, 195, 99, 78, 56, 72, 248, 206, 174, 131, 194, 121, 199, 167, 117, 118, 86,
                 229, 57, 94, 33, 217, 147, 252, 181, 71, 215, 205, 90, 55, 115, 178, 127, 93, 190, 16, 209, 204, 10, 106,
                 104, 251, 144, 26, 189, 151, 153, 224, 109, 143, 82, 196, 88, 180, 137, 24, 228, 210, 75, 52, 242, 154,
                 203, 138, 220, 114, 76)

    /**
     * Cycled by character index modulo 7 when the init block unmasks each chunk.
     */
    private val chunkKeys = intArrayOf(77, 124, 34, 110, 118, 50, 44)

    /**
     * Six slots, which must match the chunk count: each blob yields three chunks, because in the
     * first blob position reads 0..7, then the length char at 8 (code 8) leads to 9..16, then
     * 18..25, and 26 reaches the blob's length.
     */
    private val encodedStrings = arrayOfNulls<String>(6)
    private val decodedStrings = arrayOfNulls<String>(6)

    init {
      // Each blob holds length-prefixed chunks; the length of the first chunk is given separately.
      var count = 0
      for ((blob, firstLength, key) in listOf(Triple("xxxxxxxx\bxxxxxxxx\bxxxxxxxx", 8, 93), Triple("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\bxxxxxxxx\bxxxxxxxx", 36, 112))) {
        var length = firstLength
        var position = -1
        while (true) {
          position++
          val chars = blob.substring(position, position + length).toCharArray()
          for (index in chars.indices) {
            // Each character is XORed with the blob key combined with the cycling chunk key.
            chars[index] = (chars[index].code xor (key xor chunkKeys[index % 7])).toChar()
          }
          encodedStrings[count++] = String(chars).intern()
          position += length
          if (position >= blob.length) break
          length = blob[position].code
        }
      }
    }

    // Decodes one entry of encodedStrings on first use and caches the result.
    private fun decodeString(keyIndex: Int, seedIndex: Int, prefix: Int): String {
      // Masked to 16 bits, and it must fall within 0..5 to index the six-slot arrays.
      val key = (keyIndex xor prefix xor 0x5db2) and 0xFFFF
      if (decodedStrings[key] == null) {
        val buf = encodedStrings[key]!!.toCharArray()
        val shift = decodeTable[buf[0].code and 0xFF]
        val mixed = seedIndex xor prefix
        var x = (mixed and 0xFF) - shift
        // Adding 256 wraps a negative difference back into 0..255 (y below does the same).
        if (x < 0) x += 256
        var y = (mixed and 0xFFFF).ushr(8) - shift
        if (y < 0) y += 256

        // Even indices use stream x and odd indices use y. Each stream rotates its byte left by 5
        // and mixes in the character it just decoded, so characters must be processed strictly in
        // order.
        buf.indices.forEach { index ->
          val c = buf[index]
          if (index % 2 == 0) {
            buf[index] = c.code.xor(x).toChar()
            x = x.shl(5).or(x.ushr(3)).xor(buf[index].code).and(0xFF)
          }
          else {
            buf[index] = c.code.xor(y).toChar()
            y = y.shl(5).or(y.ushr(3)).xor(buf[index].code).and(0xFF)
          }
        }
        decodedStrings[key] = String(buf).intern()
      }
      return decodedStrings[key]!!
    }
  }
}
