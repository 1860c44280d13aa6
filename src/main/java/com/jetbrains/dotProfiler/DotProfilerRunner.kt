/*
 * Base runner for profiling executors. It decides whether a run configuration may start under a
 * given executor, then runs the configuration's profiling state and wraps the resulting process in
 * a content descriptor. executeAsync unwraps proxy states, hands execution to the
 * IDotProfilerRunProfileState, registers the descriptor through the subclass and unregisters it
 * when the process terminates. The companion builds a small table of encoded strings once, when
 * the class loads, and decodes each entry only when it is first asked for, caching the result.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.CantRunException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.configurations.getDotProfilingConfigurationsHost
import com.jetbrains.dotProfiler.configurations.run.configurations.IDotProfilerRunProfileState
import com.jetbrains.dotTrace.DotTraceBundle
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.debugger.DotNetRunnerBase
import com.jetbrains.rider.run.IProxyProfileState
import com.jetbrains.rider.run.RiderAsyncProgramRunner
import com.jetbrains.rider.run.configurations.DotProfilingAwareRunConfiguration
import javax.swing.JPanel

abstract class DotProfilerRunner : RiderAsyncProgramRunner<RunnerSettings>(), DotNetRunnerBase {
  protected abstract fun canHandle(executorId: String): Boolean

  /**
   * The checks run in order: the subclass must accept the executor id, and the profiling host's
   * canStartProfiling must be true. A missing host or a value that is not true refuses.
   * Configurations that are not DotProfilingAwareRunConfiguration pass the last check by default.
   */
  override fun canRun(executorId: String, runConfiguration: RunProfile): Boolean {
    if (!canHandle(executorId)) return false
    if (getDotProfilingConfigurationsHost(runConfiguration)?.canStartProfiling?.hasTrueValue != true) return false
    return (runConfiguration as? DotProfilingAwareRunConfiguration)?.supportsProfiling(executorId) ?: true
  }

  protected override suspend fun executeAsync(environment: ExecutionEnvironment, state: RunProfileState): RunContentDescriptor? {
    // If a proxy has no originalState, the proxy itself is used, so it must then implement the
    // profiler interface itself.
    val originalState: RunProfileState = if (state is IProxyProfileState) state.originalState ?: state else state
    // Any other state type fails with CantRunException, using a bundle message that includes the
    // subclass's executor name.
    val profileState = originalState as? IDotProfilerRunProfileState
        ?: throw CantRunException(DotTraceBundle.message(decryptString(1692244770 - 31212, -1692244770 - -14087, 38819606659042L.toInt()),
                                                         getExecutorNameForErrorMessages())
        )
    val result: ExecutionResult? = profileState.executeAsync(environment)
    // The descriptor is built even when result is null. It then has no process handler, and the
    // listener below is not attached.
    val descriptor: RunContentDescriptor = object : RunContentDescriptor(null, result?.processHandler, JPanel(), environment.runProfile.name, environment.runProfile.icon) {}
    // Registration happens before the termination listener is added, so
    // unregisterProfilingDescriptor can only follow a registration.
    registerProfilingDescriptor(environment.project, descriptor)
    result?.let {
      it.processHandler?.addProcessListener(object : ProcessListener {
        override fun processTerminated(event: ProcessEvent) {
          // Unregistration is keyed only by project, not by this descriptor.
          unregisterProfilingDescriptor(environment.project)
        }
      })
    }
    return descriptor
  }

  /**
   * Called once per executeAsync, after the descriptor is created.
   */
  protected abstract fun registerProfilingDescriptor(project: Project, descriptor: RunContentDescriptor)

  protected abstract fun unregisterProfilingDescriptor(project: Project)

  /**
   * Supplies the executor name shown in the CantRunException message.
   */
  protected abstract fun getExecutorNameForErrorMessages(): String

  companion object {
    // Key table for the string decryption, indexed by the first character of an encrypted string
    private val decryptionKeys: IntArray = intArrayOf(
      201, 5, 132, 188, 82, 41, 40, 245, 74, 119, 13, 227, 4, 127, 102, 202,
      148, 1, 130, 70, 252, 198, 106, 192, 169, 33, 231, 46, 168, 84, 128, 22,
      68, 11, 8, 200, 136, 0, 151, 39, 10, 17, 86, 63, 18, 179, 184, 77,
      62, 142, 166, 173, 182, 223, 32, 226, 2, 94, 177, 247, 206, 103, 219, 255,
      21, 51, 131, 25, 205, 125, 135, 79, 164, 145, 149, 108, 61, 56, 60, 209,
      180, 75, 183, 161, 150, 158, 99, 224, 244, 117, 191, 171, 156, 111, 176, 29,
      162, 235, 89, 49, 170, 133, 218, 228, 187, 217, 23, 55, 207, 37, 54, 65,
      24, 42, 115, 144, 121, 120, 87, 234, 243, 153, 43, 27, 118, 107, 19, 31,
      167, 159, 251, 248, 50, 9, 12, 141, 186, 44, 199, 233, 203, 222, 193, 48,
      213, 147, 138, 57, 64, 14, 91, 211, 88, 236, 181, 95, 210, 98, 114, 73,
      66, 58, 165, 6, 216, 212, 163, 126, 36, 190, 189, 124, 53, 238, 109, 146,
      208, 26, 175, 123, 69, 83, 81, 250, 242, 143, 157, 105, 134, 237, 220, 116,
      232, 7, 112, 239, 155, 160, 20, 104, 85, 90, 172, 80, 35, 137, 93, 101,
      230, 59, 204, 30, 197, 78, 240, 47, 72, 215, 45, 241, 34, 152, 196, 246,
      113, 178, 140, 174, 195, 92, 71, 38, 249, 129, 194, 225, 122, 28, 254, 52,
      67, 110, 97, 16, 15, 76, 221, 139, 214, 154, 185, 229, 96, 3, 253, 100
    )
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>
    val logger: Logger

    init {
      // Unpacks the length-prefixed chunks of the two blobs into the encrypted string table
      val charMasks = intArrayOf(51, 32, 17, 23, 63, 72, 117)
      // The two blobs together must yield exactly six chunks, or the store into strings goes out
      // of bounds.
      val strings = arrayOfNulls<String>(6)
      var count = 0
      var blob = "xxxxxxxxxx\bxxxxxxxx\bxxxxxxxx"
      var blobLength = blob.length
      var chunkLength = '\n'.code
      // offset starts at -1 so the first offset++ lands on 0. After each chunk, offset points at
      // the next length character, and the next offset++ skips it.
      var offset = -1
      var key = 121
      var secondBlob = false
      // Example with the first blob of length 28: chunk 0..9 (length 10), length char at 10 is 8,
      // chunk 11..18, length char at 19, chunk 20..27, offset 28 ends it. The second blob (length
      // 65, first chunk 47) likewise yields three chunks.
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the blob's key combined with a mask that repeats every
          // seven positions.
          chars[j] = (chars[j].code xor (key xor charMasks[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        if (secondBlob) break
        blob = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\bxxxxxxxx\bxxxxxxxx"
        blobLength = blob.length
        chunkLength = '/'.code
        offset = -1
        key = 96
        secondBlob = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(6)
      logger = Logger.getInstance(Companion::class.java)
    }

    // Decrypts and caches the string selected by index and mask
    private fun decryptString(index: Int, seed: Int, mask: Int): String {
      // The result is kept to 16 bits and must land in 0..5 to index the six-entry tables.
      val i: Int = (index xor mask xor 0x5ed6) and 0xffff

      if (decryptedStrings[i] == null) {
        val cc: CharArray = encryptedStrings[i]!!.toCharArray()
        // The low byte of the first character picks a table entry, which is subtracted from the
        // low and high bytes of seed xor mask. Each difference is wrapped into 0..255.
        val k0: Int = decryptionKeys[cc[0].code and 0xff]
        val combined: Int = seed xor mask
        var evenKey: Int = (combined and 0xff) - k0
        if (evenKey < 0) evenKey += 256
        var oddKey: Int = ((combined and 0xffff) ushr 8) - k0
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate keys. After each character, its key is rotated right
        // by three within eight bits and mixed with the decoded character, so every output depends
        // on earlier characters of the same parity.
        for (j in cc.indices) {
          if (j % 2 == 0) {
            cc[j] = (cc[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor cc[j].code) and 0xff
          } else {
            cc[j] = (cc[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor cc[j].code) and 0xff
          }
        }
        // Caching means later calls with the same index skip decoding.
        decryptedStrings[i] = String(cc).intern()
      }

      return decryptedStrings[i]!!
    }
  }
}
