/*
 * Runs a profiling launch as a suspend call. It builds a request from the base state, waits until
 * the base state's tool-window callback (or a default that calls back at once) signals it may go
 * on, then sends the request through the solution's profiling host and returns the base state's
 * success result. Cancellation is rethrown, with an info log only while the caller's scope is
 * still active; an RdFault is logged and rethrown as a plain Exception. A companion object unpacks
 * text segments once at class load and decodes each one into log text on first use, caching the
 * result.
 */
package com.jetbrains.dotProfiler.configurations.run.configurations

import com.intellij.execution.ExecutionResult
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.RdFault
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine

internal class DotProfilerRunProfileStateBaseExecuteAsync(
    private val base: DotProfilerRunProfileStateBase,
    private val environment: ExecutionEnvironment
) {
    suspend operator fun invoke(scope: CoroutineScope): ExecutionResult {
        // The request is built before the wait, so it exists before any tool window is shown.
        val request = base.prepareProfileRequest(environment)

        // The coroutine resumes only when the onShown callback runs. Cancellation during this wait
        // throws here, outside the try, so it is neither logged nor converted.
        suspendCancellableCoroutine<Unit> { continuation ->
            val showToolWindow: (Project, () -> Unit) -> Unit = base.showToolWindow ?: { _, onShown -> onShown() }
            showToolWindow(environment.project, { continuation.resume(Unit) })
        }

        return try {
            // The host call suspends until the host finishes. Its result is discarded, and
            // onSuccess supplies the ExecutionResult.
            base.call(environment.project.solution.dotProfilingConfigurationsHost).startSuspending(request)
            base.onSuccess(environment)
        } catch (cancellation: CancellationException) {
            // The info line is written only when the scope itself is still active, meaning the
            // cancellation came from the host call rather than from the caller.
            if (scope.coroutineContext.isActive) {
                base.logger.info(decryptString(-64748580 - -5494, -64748580 - -3692, 83120566822173L.toInt()))
            }
            throw cancellation
        } catch (fault: RdFault) {
            base.logger.warn(fault)
            // Only the reason message reaches the caller; the full fault goes to the warn log.
            throw Exception(fault.reasonMessage)
        }
    }

    private companion object {
        /**
         * Seven keys, cycled by position inside each segment through j % 7.
         */
        private val SEGMENT_KEYS = intArrayOf(4, 53, 108, 60, 83, 28, 21)

        private val CHAR_KEYS = intArrayOf(
            23, 2, 112, 61, 78, 233, 29, 106, 14, 250,
            157, 175, 134, 131, 160, 221, 246, 123, 156, 5,
            162, 240, 104, 33, 67, 30, 12, 32, 140, 122,
            196, 248, 4, 76, 115, 109, 216, 82, 102, 51,
            223, 234, 173, 164, 70, 27, 20, 239, 15, 154,
            211, 89, 229, 18, 8, 249, 191, 180, 96, 169,
            94, 168, 31, 201, 184, 213, 170, 10, 124, 35,
            224, 62, 63, 166, 90, 172, 193, 145, 171, 241,
            194, 126, 120, 161, 230, 53, 238, 86, 81, 153,
            152, 214, 149, 151, 44, 195, 236, 3, 138, 75,
            97, 92, 26, 203, 49, 142, 135, 48, 198, 55,
            25, 159, 37, 190, 91, 225, 24, 7, 57, 99,
            42, 144, 252, 139, 148, 118, 215, 127, 155, 182,
            150, 199, 176, 40, 177, 34, 45, 147, 56, 202,
            129, 83, 222, 60, 28, 77, 41, 183, 121, 205,
            197, 242, 66, 210, 245, 200, 19, 65, 117, 38,
            101, 0, 119, 79, 133, 52, 68, 244, 58, 167,
            146, 227, 255, 87, 21, 43, 231, 105, 64, 71,
            163, 111, 36, 165, 59, 100, 88, 204, 125, 207,
            185, 189, 228, 39, 9, 174, 212, 114, 232, 178,
            22, 116, 103, 72, 128, 247, 107, 13, 69, 218,
            243, 16, 6, 235, 98, 186, 85, 219, 95, 11,
            209, 143, 226, 141, 220, 136, 192, 80, 187, 130,
            84, 206, 217, 237, 46, 93, 132, 188, 1, 47,
            110, 108, 253, 54, 50, 113, 74, 17, 208, 73,
            137, 251, 158, 254, 181, 179
        )

        private val encryptedStrings: Array<String?>
        private val decryptedStrings = arrayOfNulls<String>(4)

        init {
            val strings = arrayOfNulls<String>(4)
            var count = 0
            // Two packed chunks, each a run of length-prefixed segments
            val chunks = arrayOf("xxxxxxxxxxxxxxx\bxxxxxxxx", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\bxxxxxxxx")
            // Lengths of each chunk's first segment. Every later length is the char right after
            // the previous segment. For example, chunk 0 reads chars 0..14, finds '\b' (8) at 15,
            // then reads 16..23 and stops at 24, which is the chunk's length.
            val firstLengths = charArrayOf('\u000f', '6')
            val keys = intArrayOf(101, 75)
            for (chunk in chunks.indices) {
                val packed = chunks[chunk]
                var length = firstLengths[chunk].code
                var offset = 0
                while (true) {
                    val segment = packed.substring(offset, offset + length).toCharArray()
                    for (j in segment.indices) {
                        // Each char is XORed with the chunk's key combined with the cycling
                        // segment key.
                        segment[j] = (segment[j].code xor (keys[chunk] xor SEGMENT_KEYS[j % 7])).toChar()
                    }
                    strings[count++] = String(segment).intern()
                    offset += length
                    if (offset >= packed.length) {
                        break
                    }
                    length = packed[offset].code
                    offset++
                }
            }
            encryptedStrings = strings
        }

        private fun decryptString(index: Int, seed: Int, key: Int): String {
            // Maps the caller's three numbers to a cache slot. The masked result has to fall
            // within the four-entry arrays.
            val slot = (index xor key xor 0xfffffc4d.toInt()) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The low byte of the first char selects a shift from CHAR_KEYS. The shift is
                // subtracted from both bytes of seed xor key, and each result is wrapped back into
                // 0..255.
                val shift = CHAR_KEYS[chars[0].code and 0xff]
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions keep separate running keys. After each char, its key is
                // rotated right by 3 within 8 bits (0x01 becomes 0x20) and XORed with the decoded
                // char. Each output therefore depends on all earlier chars of the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The text is cached, so later calls for the same slot skip decoding.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
