/*
 * Turns a run configuration's argument into a profiling request for the backend and starts a
 * profiling session through the solution's profiling host. The top-level prepareProfileRequest
 * picks the configuration view and OS/runtime, either from getDotProfilerData or from the cache
 * service plus a selector, and hands them to a request-creating function.
 * DotProfilerRunProfileStateBase shows the profiler's tool window, exposes host.startSession as
 * its call, and wraps the session in a process handler that ends when the host reports it can
 * start profiling again. Error and cancellation messages come from a string table that is unpacked
 * when the file loads and decoded on first use.
 */
package com.jetbrains.dotProfiler.configurations.run.configurations

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.jetbrains.dotProfiler.configurations.RunConfigurationToOsAndRuntimeCacheService
import com.jetbrains.dotTrace.run.configurations.unityAttach.UnityArgument
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotProfileRequest
import com.jetbrains.rider.model.ExeAndProjProfileRequest
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.UnityProfileRequest
import com.jetbrains.rider.model.UwpProfileRequest
import com.jetbrains.rider.run.configurations.DotProfilerArgument
import com.jetbrains.rider.run.configurations.ExeAndProjArgument
import com.jetbrains.rider.run.configurations.UwpArgument
import java.util.concurrent.CancellationException
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.dotMemory.RiderDotMemoryToolWindowFactory
import com.jetbrains.dotTrace.RiderDotTraceToolWindowFactory
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IRdCall
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.DotRequest
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import kotlinx.coroutines.coroutineScope

/**
 * Filled once at file load; decodedStrings is a cache parallel to it, so both need the same size
 * (11) and every index passed to them must be below 11.
 */
private val encodedStrings: Array<String?> = unpackStringTable()
private val decodedStrings: Array<String?> = arrayOfNulls(11)

/**
 * Copies the argument's fields into the matching request type and attaches the given view and
 * OS/runtime; only ExeAndProjArgument and UwpArgument are accepted.
 */
fun runArgumentToProfileRequest(
    argument: DotProfilerArgument,
    configurationView: ConfigurationView,
    osAndRuntime: OsAndRuntime
): DotProfileRequest {
    return when (argument) {
        is ExeAndProjArgument -> ExeAndProjProfileRequest(
            argument.path,
            argument.workDir,
            argument.arguments,
            argument.projectProperties,
            argument.environmentVariables,
            argument.useExternalConsole,
            configurationView,
            osAndRuntime)
        is UwpArgument -> UwpProfileRequest(
            argument.appUserModelId,
            argument.packageFullName,
            configurationView,
            osAndRuntime)
        else -> error(decodeString(-1865703142, 1865695738, -1865708523))
    }
}

/**
 * Builds a Unity request from the pid, heuristic path, arguments, version and configuration view.
 */
fun unityArgumentToProfileRequest(
    argument: UnityArgument,
    configurationView: ConfigurationView,
    osAndRuntime: OsAndRuntime
): UnityProfileRequest {
    return UnityProfileRequest(
        argument.pid,
        argument.heuristicPath,
        argument.arguments,
        argument.version,
        configurationView)
}

/**
 * The argument is a suspending supplier, so it is evaluated only inside this function, once per
 * path, just before the request is built.
 */
suspend fun <TArg, TReq> prepareProfileRequest(
    argument: suspend () -> TArg,
    environment: ExecutionEnvironment,
    executorType: ExecutorType,
    requestCreator: (TArg, ConfigurationView, OsAndRuntime) -> TReq
): TReq {
    val dotProfilerData = getDotProfilerData(environment)

    // When getDotProfilerData yields data, its view and OS/runtime are used as they are, with no
    // resolving and no selector.
    if(dotProfilerData != null) {
        return requestCreator(argument(), dotProfilerData.configurationView, dotProfilerData.osAndRuntime)
    }

    // A run profile that is not a RunConfiguration cancels the run with CancellationException
    // instead of failing it with an error.
    val runConfig = environment.runProfile as? RunConfiguration
        ?: throw CancellationException(decodeString(298960518, -298961980, 298969997))

    val project = environment.project
    val runConfigurationToOsAndRuntimeCacheService = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)
    // OS/runtime is looked up through the project's cache service, keyed by this run
    // configuration.
    val osAndRuntime = runConfigurationToOsAndRuntimeCacheService.getOrResolve(runConfig)
    // The argument is computed before the selector runs, so its value is already produced even
    // when the selector then returns null and the run is cancelled.
    val argumentValue = argument()
    val configurationViewFromUi =
        showProfileConfigurationSelectorPopupForOsAndRuntime(project, osAndRuntime, executorType)
            ?: throw CancellationException(decodeString(298960520, 298947146, 298969997))

    return requestCreator(argumentValue, configurationViewFromUi, osAndRuntime)
}

/**
 * Returns the given exception unchanged.
 */
private fun passThroughFailure(e: IllegalStateException): IllegalStateException {
    return e
}

// Unpacks the encrypted string table: length-prefixed pieces, each XOR-masked with a per-blob key.
private fun unpackStringTable(): Array<String?> {
    val table = arrayOfNulls<String>(11)
    var count = 0
    // Pieces sit back to back, each followed by one character whose code is the next piece's
    // length; the first piece's length is preset below.
    var blob = "xxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx"
    var blobLength = blob.length
    var pieceLength = '\b'.code
    var key = 83
    // Starts at -1 so the increment at the top of the loop lands on 0 for the first piece and,
    // later, just past each length character.
    var position = -1
    var lastBlob = false
    while (true) {
        position++
        val chars = blob.substring(position, position + pieceLength).toCharArray()
        var index = 0
        do {
            // The mask cycles through seven values by character index, and each one is combined
            // with the current blob's key.
            val mask = when (index % 7) {
                0 -> 60
                1 -> 28
                2 -> 58
                3 -> 102
                4 -> 111
                5 -> 110
                else -> 26
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
            index++
        } while (index < chars.size)
        table[count++] = String(chars).intern()
        position += pieceLength
        if (position < blobLength) {
            pieceLength = blob[position].code
            continue
        }
        // After the first blob runs out, the loop switches once to the second blob with its own
        // key and first length; running out of the second returns the table. Six pieces plus five
        // fill all 11 slots.
        if (lastBlob) {
            return table
        }
        blob = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx\bxxxxxxxx"
        blobLength = blob.length
        pieceLength = '\u001e'.code
        position = -1
        key = 92
        lastBlob = true
    }
}

// Decrypts an entry of the string table once and caches the result.
private fun decodeString(selector: Int, seed: Int, key: Int): String {
    // The index comes from XORing the selector, key and a constant, keeping the low 16 bits.
    val index = (selector xor key xor 0x2d0c) and 0xffff
    if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The offset is chosen by the low byte of the still-encoded first character; a byte value
        // of 255 falls to the else branch.
        val offset = when (chars[0].code and 0xff) {
            0 -> 135; 1 -> 50; 2 -> 209; 3 -> 214; 4 -> 237; 5 -> 213; 6 -> 164; 7 -> 1
            8 -> 244; 9 -> 167; 10 -> 82; 11 -> 90; 12 -> 98; 13 -> 65; 14 -> 249; 15 -> 57
            16 -> 186; 17 -> 173; 18 -> 35; 19 -> 190; 20 -> 223; 21 -> 184; 22 -> 168; 23 -> 250
            24 -> 17; 25 -> 91; 26 -> 36; 27 -> 187; 28 -> 131; 29 -> 217; 30 -> 123; 31 -> 229
            32 -> 49; 33 -> 195; 34 -> 38; 35 -> 141; 36 -> 13; 37 -> 83; 38 -> 43; 39 -> 127
            40 -> 161; 41 -> 132; 42 -> 152; 43 -> 211; 44 -> 232; 45 -> 142; 46 -> 39; 47 -> 146
            48 -> 105; 49 -> 81; 50 -> 44; 51 -> 6; 52 -> 254; 53 -> 191; 54 -> 133; 55 -> 16
            56 -> 51; 57 -> 0; 58 -> 31; 59 -> 183; 60 -> 62; 61 -> 200; 62 -> 238; 63 -> 94
            64 -> 115; 65 -> 104; 66 -> 231; 67 -> 64; 68 -> 87; 69 -> 136; 70 -> 235; 71 -> 150
            72 -> 129; 73 -> 130; 74 -> 149; 75 -> 55; 76 -> 32; 77 -> 114; 78 -> 92; 79 -> 113
            80 -> 72; 81 -> 3; 82 -> 7; 83 -> 125; 84 -> 30; 85 -> 220; 86 -> 165; 87 -> 59
            88 -> 27; 89 -> 45; 90 -> 140; 91 -> 233; 92 -> 107; 93 -> 166; 94 -> 243; 95 -> 179
            96 -> 193; 97 -> 24; 98 -> 5; 99 -> 201; 100 -> 121; 101 -> 60; 102 -> 119; 103 -> 126
            104 -> 18; 105 -> 110; 106 -> 248; 107 -> 215; 108 -> 15; 109 -> 96; 110 -> 227; 111 -> 40
            112 -> 37; 113 -> 176; 114 -> 122; 115 -> 100; 116 -> 148; 117 -> 219; 118 -> 47; 119 -> 160
            120 -> 73; 121 -> 26; 122 -> 10; 123 -> 143; 124 -> 95; 125 -> 172; 126 -> 163; 127 -> 71
            128 -> 221; 129 -> 93; 130 -> 252; 131 -> 145; 132 -> 239; 133 -> 33; 134 -> 20; 135 -> 230
            136 -> 70; 137 -> 226; 138 -> 216; 139 -> 61; 140 -> 207; 141 -> 124; 142 -> 111; 143 -> 181
            144 -> 159; 145 -> 86; 146 -> 66; 147 -> 117; 148 -> 222; 149 -> 69; 150 -> 2; 151 -> 52
            152 -> 175; 153 -> 169; 154 -> 34; 155 -> 97; 156 -> 240; 157 -> 101; 158 -> 25; 159 -> 171
            160 -> 11; 161 -> 228; 162 -> 156; 163 -> 109; 164 -> 85; 165 -> 199; 166 -> 202; 167 -> 196
            168 -> 234; 169 -> 225; 170 -> 154; 171 -> 28; 172 -> 255; 173 -> 198; 174 -> 170; 175 -> 102
            176 -> 153; 177 -> 120; 178 -> 134; 179 -> 99; 180 -> 118; 181 -> 206; 182 -> 4; 183 -> 251
            184 -> 151; 185 -> 12; 186 -> 174; 187 -> 178; 188 -> 19; 189 -> 48; 190 -> 116; 191 -> 74
            192 -> 67; 193 -> 205; 194 -> 180; 195 -> 88; 196 -> 128; 197 -> 147; 198 -> 204; 199 -> 106
            200 -> 112; 201 -> 21; 202 -> 157; 203 -> 54; 204 -> 208; 205 -> 162; 206 -> 8; 207 -> 29
            208 -> 158; 209 -> 108; 210 -> 14; 211 -> 247; 212 -> 9; 213 -> 210; 214 -> 218; 215 -> 241
            216 -> 75; 217 -> 242; 218 -> 53; 219 -> 192; 220 -> 68; 221 -> 138; 222 -> 245; 223 -> 177
            224 -> 42; 225 -> 103; 226 -> 56; 227 -> 78; 228 -> 185; 229 -> 236; 230 -> 155; 231 -> 203
            232 -> 212; 233 -> 246; 234 -> 63; 235 -> 22; 236 -> 224; 237 -> 80; 238 -> 76; 239 -> 89
            240 -> 58; 241 -> 23; 242 -> 139; 243 -> 189; 244 -> 84; 245 -> 194; 246 -> 79; 247 -> 137
            248 -> 188; 249 -> 253; 250 -> 182; 251 -> 41; 252 -> 197; 253 -> 46; 254 -> 144
            else -> 77
        }
        // The low byte of seed xor key gives the even-position key and the next byte gives the
        // odd-position key; each has the offset subtracted and is wrapped back into 0 to 255.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
            oddKey += 256
        }
        for (i in chars.indices) {
            if (i % 2 == 0) {
                chars[i] = (chars[i].code xor evenKey).toChar()
                // The key is rotated right by 3 within 8 bits and XORed with the character just
                // decoded, so each character depends on the previous one of the same parity; for
                // example, key 0x01 rotates to 0x20.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
            } else {
                chars[i] = (chars[i].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
            }
        }
        // The decoded result is interned and cached, so later calls with the same index return it
        // without decoding again.
        decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
}

/**
 * Adds a suspending execute alongside the regular RunProfileState contract.
 */
interface IDotProfilerRunProfileState : RunProfileState {
  suspend fun executeAsync(environment: ExecutionEnvironment): ExecutionResult?
}

/** A profiler's state: it asks the backend for a session of its executor type. */
abstract class DotProfilerRunProfileStateBase(val executorType: ExecutorType) : IDotProfilerRunProfileState {
  val logger: Logger = Logger.getInstance(DotProfilerRunProfileStateBase::class.java)

  /** Shows the profiler's tool window, then runs the given action. */
  open val showToolWindow: ((Project, () -> Unit) -> Unit)? = { project, onShown ->
    val id = when (executorType) {
      ExecutorType.Memory -> RiderDotMemoryToolWindowFactory.TOOL_WINDOW_ID
      ExecutorType.Performance -> RiderDotTraceToolWindowFactory.TOOL_WINDOW_ID
    }
    ToolWindowManager.getInstance(project).getToolWindow(id)?.show { onShown() } ?: onShown()
  }

  abstract suspend fun prepareProfileRequest(environment: ExecutionEnvironment): DotRequest

  /**
   * Defaults to the host's startSession call; subclasses can override it to send the request
   * through another call.
   */
  open fun call(host: DotProfilingConfigurationsHost): IRdCall<DotRequest, Unit> = host.startSession

  /** The session's process: it ends with the backend's session, and stopping it stops the session. */
  open fun onSuccess(environment: ExecutionEnvironment): ExecutionResult =
    DefaultExecutionResult(SessionProcessHandler(environment.project.solution.dotProfilingConfigurationsHost))

  /**
   * coroutineScope returns only after every child coroutine started by the delegate has finished,
   * and a failure in one of them propagates here.
   */
  override suspend fun executeAsync(environment: ExecutionEnvironment): ExecutionResult? =
    coroutineScope { DotProfilerRunProfileStateBaseExecuteAsync(this@DotProfilerRunProfileStateBase, environment)(this) }

  private class SessionProcessHandler(private val host: DotProfilingConfigurationsHost) : ProcessHandler() {
    /**
     * Scopes the subscription below; terminating it stops further notifications from
     * canStartProfiling.
     */
    private val sessionLifetime = LifetimeDefinition()

    init {
      // canStartProfiling turning true is read as the backend's session having ended.
      host.canStartProfiling.change.advise(sessionLifetime) { if (it) ended() }
      // advise here reacts only to changes, so a value that is already true must be checked
      // explicitly, or the handler would never terminate.
      if (host.canStartProfiling.value) ended()
    }

    private fun ended() {
      // The lifetime is terminated before notifying, so a later change cannot report termination a
      // second time.
      sessionLifetime.terminate()
      notifyProcessTerminated()
    }

    /**
     * Stopping only asks the backend to stop; termination is reported when canStartProfiling later
     * becomes true.
     */
    override fun destroyProcessImpl() = host.stopSession.fire(Unit)
  }
}

/** The state of a run configuration under a profiler's executor: its request is a profile request. */
class DotProfilerRunProfileState(
  executorType: ExecutorType,
  private val argument: suspend () -> DotProfilerArgument,
) : DotProfilerRunProfileStateBase(executorType) {
  /**
   * Calls the top-level generic prepareProfileRequest, which differs from this member by its
   * parameter list, passing runArgumentToProfileRequest as the request creator.
   */
  override suspend fun prepareProfileRequest(environment: ExecutionEnvironment): DotRequest =
    prepareProfileRequest(argument, environment, executorType, ::runArgumentToProfileRequest)
}
