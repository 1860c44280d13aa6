/*
 * Keeps, per project, the profiling configuration view that fits the OS and runtime of the
 * selected run configuration, and starts profiling with that view. A run manager listener pushes
 * the selected run configuration into currentRunConfiguration. That value is turned into
 * runConfigurationOsAndRuntime through the run-configuration cache service, and that in turn
 * refreshes the list of configurations and the active configuration id read from the protocol
 * host. The list and the id are composed into selectedConfigurationView, which runProfiling reads.
 * The nested companions link method-handle call sites lazily into one shared atomic cell array and
 * decode string constants from tables into interned caches.
 */
package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceOrNull
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.dotProfiler.createDotProfilerData
import com.jetbrains.dotProfiler.getActiveConfiguration
import com.jetbrains.dotProfiler.getAllConfigurations
import com.jetbrains.dotProfiler.notSupported
import com.jetbrains.dotProfiler.runProfiling
import com.jetbrains.dotProfiler.setActiveProfileConfigurationForCurrentRuntime
import com.jetbrains.dotTrace.Bootstrap
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.compose
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.protocol.protocol

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import javax.swing.SwingUtilities

/**
 * One instance per project comes from the platform service container; every subscription made in
 * init is bound to serviceLifetime from LifetimedService, so the handlers stop when the service's
 * lifetime ends.
 */
@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager(private val project: Project) : LifetimedService() {

    /**
     * Starts as null and is written by onRunConfigurationEvent and updateOsAndRuntime, which never
     * write null themselves; while it is null, both derived properties below are cleared to null
     * as well.
     */
    val runConfigurationOsAndRuntime: IProperty<OsAndRuntime?> = Property(null)
    /**
     * Assigned once in init from a compose of the configuration list and the active id; it is null
     * whenever either input is null or no run configuration is selected.
     */
    val selectedConfigurationView: IPropertyView<ConfigurationView?>

    /**
     * Written only by MyRunManagerListener through tryGetInstance; each change is mapped to an OS
     * and runtime by updateOsAndRuntime.
     */
    private val currentRunConfiguration: Property<RunnerAndConfigurationSettings?> = Property(null)
    /**
     * Null means no OS and runtime is known; otherwise it holds whatever host.getAllConfigurations
     * returned for the current OS and runtime.
     */
    private val activeRuntimeConfigurationsNullable: Property<List<ConfigurationView>?> = Property(null)
    /**
     * The host's active configuration id for the current OS and runtime, or null when no OS and
     * runtime is known.
     */
    private val activeOsAndRuntimeProfileConfiguration: Property<ConfigurationId?> = Property(null)

    /**
     * Reads the OS and runtime from the property instead of taking it as an argument, so the same
     * method serves both a change of OS and runtime and a change of the host's
     * activeConfigurations.
     */
    private fun updateActiveRuntimeProfileConfiguration(host: DotProfilingConfigurationsHost) {
        val osAndRuntime = runConfigurationOsAndRuntime.value
        if (osAndRuntime == null) {
            activeOsAndRuntimeProfileConfiguration.value = null
            return
        }

        activeOsAndRuntimeProfileConfiguration.value = host.getActiveConfiguration(osAndRuntime)
    }

    /**
     * Same shape as updateActiveRuntimeProfileConfiguration, but it refreshes the list of
     * configurations; it is called when the OS and runtime change or when host.configurations
     * changes.
     */
    private fun updateConfigurationsNullable(host: DotProfilingConfigurationsHost) {
        val osAndRuntime = runConfigurationOsAndRuntime.value
        if (osAndRuntime == null) {
            activeRuntimeConfigurationsNullable.value = null
            return
        }

        activeRuntimeConfigurationsNullable.value = host.getAllConfigurations(osAndRuntime)
    }

    init {
        // The cache maps a RunConfiguration to its OsAndRuntime and publishes changes through its
        // updates map, whose events onRunConfigurationEvent filters.
        val osAndRuntimeCache = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)

        osAndRuntimeCache.updates.advise(serviceLifetime) { onRunConfigurationEvent(it) }

        // A new selection in the run manager flows from here into runConfigurationOsAndRuntime,
        // and from there into both derived properties.
        currentRunConfiguration.advise(serviceLifetime) { updateOsAndRuntime(osAndRuntimeCache, it) }

        // The host comes from the solution's protocol model; its configurations and
        // activeConfigurations maps are the sources for the two derived properties.
        val host = project.solution.dotProfilingConfigurationsHost
        // A change of OS and runtime refreshes the list first and the active id second, so the
        // compose below sees the new list by the time the id changes.
        runConfigurationOsAndRuntime.advise(serviceLifetime) {
            updateConfigurationsNullable(host)
            updateActiveRuntimeProfileConfiguration(host)
        }
        // A change in the host's configurations refreshes only the list; the active id keeps its
        // value until activeConfigurations changes or the OS and runtime change.
        host.configurations.advise(serviceLifetime) { updateConfigurationsNullable(host) }
        host.activeConfigurations.advise(serviceLifetime) { updateActiveRuntimeProfileConfiguration(host) }

        // Re-evaluated whenever the list or the id changes; currentRunConfiguration.value is read
        // directly and is not composed, so a change to it alone does not re-evaluate the view
        // until it reaches the two inputs through the OS and runtime.
        selectedConfigurationView = activeRuntimeConfigurationsNullable.compose(activeOsAndRuntimeProfileConfiguration) { activeConfigurations, configurationId ->
            if(activeConfigurations == null) {
                return@compose null
            }

            // For example, with a non-empty list and id X but no selected run configuration, the
            // result is null and selectConfigurationView is not called, so no host update is
            // scheduled.
            if (configurationId == null || currentRunConfiguration.value == null) {
                return@compose null
            }

            // This call can schedule a host update as a side effect when the chosen view has a
            // different id from the requested one.
            return@compose selectConfigurationView(activeConfigurations, configurationId)
        }
    }

  

  // Only changes for the current run configuration update the OS and runtime
  private fun onRunConfigurationEvent(event: IViewableMap.Event<RunConfiguration, OsAndRuntime>) {
    // Events for other run configurations are ignored; when nothing is selected, the comparison is
    // with null and no event key matches, so every event is dropped.
    if (event.key != currentRunConfiguration.value?.configuration) return
    // A removed entry has no new value and falls back to notSupported.
    runConfigurationOsAndRuntime.set(event.newValueOpt ?: OsAndRuntime.notSupported)
  }

  /**
   * Runs on every change of currentRunConfiguration and always writes a non-null value, so after
   * the first selection the derived properties are recomputed from a real OS and runtime or from
   * notSupported.
   */
  private fun updateOsAndRuntime(
    runConfigToOsAndRuntime: RunConfigurationToOsAndRuntimeCacheService,
    configuration: RunnerAndConfigurationSettings?
  ) {
    val newValue = if (configuration == null) {
      OsAndRuntime.notSupported
    }
    else {
      // A configuration missing from the cache is treated as notSupported, the same as no
      // configuration.
      runConfigToOsAndRuntime.get(configuration.configuration) ?: OsAndRuntime.notSupported
    }
    // Writing the property triggers the handler registered in init, which refreshes the list and
    // the active id.
    runConfigurationOsAndRuntime.set(newValue)
  }

  /**
   * The choice goes in this order: the entry whose id matches, then the first available entry,
   * then the first entry. For example, with list [A (not available), B (available)] and id C, no
   * id matches, so B is returned. With id A the result is A itself. With a null id or an empty
   * list the result is null.
   */
  private fun selectConfigurationView(list: List<ConfigurationView>?, configurationId: ConfigurationId?): ConfigurationView? {
    val view =
      if (configurationId == null || list.isNullOrEmpty()) null
      else list.firstOrNull { it.id == configurationId } ?: list.firstOrNull { it.isAvailable } ?: list.first()
    // The chosen view differs from the requested one, so the active configuration is set again
    if (view?.id != configurationId) {
      // invokeLater runs the host call later on the Swing event thread, outside the compose
      // evaluation that is running now; the id passed is the requested configurationId, not the id
      // of the view returned.
      SwingUtilities.invokeLater {
        project.solution.dotProfilingConfigurationsHost.setActiveProfileConfigurationForCurrentRuntime(
          project,
          configurationId
        )
      }
    }
    // The view is returned right away, before the scheduled host call runs.
    return view
  }

  /**
   * Forwards run manager events into the project's ProfilingConfigurationsManager, which then
   * drives the whole chain from run configuration to selected view.
   */
  class MyRunManagerListener(val project: Project) : RunManagerListener {

    override fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) {
      // The default project is skipped, so no manager state is touched for it.
      if (project.isDefault) return
      // The update is launched on the protocol scheduler within the project's lifetime, so the
      // property is set on that scheduler and not on the caller's thread; if tryGetInstance yields
      // null, nothing is set.
      project.lifetime.launch(project.protocol.scheduler) {
        tryGetInstance(project)?.currentRunConfiguration?.set(settings)
      }
    }

    /**
     * After the run manager state is loaded, the manager is seeded with the run manager's current
     * selection, so it does not wait for the next runConfigurationSelected call.
     */
    override fun stateLoaded(runManager: RunManager, isFirstLoadState: Boolean) {
      if (project.isDefault) return
      project.lifetime.launch(project.protocol.scheduler) {
        tryGetInstance(project)?.currentRunConfiguration?.set(runManager.selectedConfiguration)
      }
    }

    /**
     * Holds a decoded-string cache and call-site helpers for cells 56 to 65 of
     * CallSiteLinkage.cells, with cell 57 holding the bootstrap handle they share.
     */
    companion object {
      /**
       * Encoded string table; decodeString indexes it with the same slot as
       * decodedListenerStrings, so the two arrays are read in step.
       */
      private val encryptedListenerStrings: Array<String> = arrayOf()
      /**
       * Decoded strings cached by slot; a null entry means that slot has not been decoded yet.
       */
      private val decodedListenerStrings: Array<String?> = arrayOf()

      /**
       * Returns its argument unchanged.
       */
      private fun sameException(e: IllegalStateException): IllegalStateException {
        return e
      }

      // Decodes an entry of the string table once and caches the interned result.
      private fun decodeString(index: Int, key1: Int, key2: Int): String {
        // The slot keeps only the low 16 bits after the XOR, so it lies in the range 0 to 65535
        // and must be a valid index into both tables.
        val slot = (index xor key2 xor 0xffff9222.toInt()) and 0xffff
        // Each slot is decoded once; later calls return the cached interned string without
        // decoding again.
        if (decodedListenerStrings[slot] == null) {
          val chars = encryptedListenerStrings[slot].toCharArray()
          // The low byte of the first encoded char selects a seed from the table below; a byte
          // that no branch lists takes the else value.
          val seed: Int = when (chars[0].code and 0xff) {
            0 -> 99
            1 -> 228
            2 -> 13
            3 -> 163
            4 -> 17
            5 -> 64
            6 -> 143
            7 -> 221
            8 -> 39
            9 -> 144
            10 -> 200
            11 -> 237
            12 -> 40
            13 -> 188
            14 -> 53
            15 -> 37
            16 -> 33
            17 -> 121
            18 -> 69
            19 -> 159
            20 -> 66
            21 -> 162
            22 -> 55
            23 -> 154
            24 -> 135
            25 -> 152
            26 -> 0
            27 -> 49
            28 -> 248
            29 -> 103
            30 -> 89
            31 -> 235
            32 -> 51
            33 -> 179
            34 -> 147
            35 -> 81
            36 -> 201
            37 -> 34
            38 -> 160
            39 -> 206
            40 -> 31
            41 -> 85
            42 -> 202
            43 -> 119
            44 -> 215
            45 -> 24
            46 -> 73
            47 -> 253
            48 -> 115
            49 -> 222
            50 -> 2
            51 -> 146
            52 -> 5
            53 -> 25
            54 -> 92
            55 -> 156
            56 -> 155
            57 -> 171
            58 -> 70
            59 -> 136
            60 -> 94
            61 -> 122
            62 -> 77
            63 -> 29
            64 -> 124
            65 -> 35
            66 -> 76
            67 -> 208
            68 -> 203
            69 -> 175
            70 -> 110
            71 -> 129
            72 -> 87
            73 -> 176
            74 -> 172
            75 -> 140
            76 -> 98
            77 -> 27
            78 -> 126
            79 -> 167
            80 -> 63
            81 -> 18
            82 -> 164
            83 -> 105
            84 -> 8
            85 -> 225
            86 -> 251
            87 -> 247
            88 -> 177
            89 -> 58
            90 -> 190
            91 -> 50
            92 -> 137
            93 -> 114
            94 -> 254
            95 -> 212
            96 -> 193
            97 -> 59
            98 -> 93
            99 -> 6
            100 -> 82
            101 -> 61
            102 -> 180
            103 -> 189
            104 -> 109
            105 -> 21
            106 -> 178
            107 -> 157
            108 -> 48
            109 -> 1
            110 -> 54
            111 -> 241
            112 -> 95
            113 -> 245
            114 -> 116
            115 -> 207
            116 -> 194
            117 -> 86
            118 -> 67
            119 -> 84
            120 -> 52
            121 -> 88
            122 -> 68
            123 -> 141
            124 -> 220
            125 -> 250
            126 -> 192
            127 -> 107
            128 -> 233
            129 -> 149
            130 -> 128
            131 -> 26
            132 -> 223
            133 -> 19
            134 -> 23
            135 -> 74
            136 -> 22
            137 -> 75
            138 -> 104
            139 -> 236
            140 -> 174
            141 -> 217
            142 -> 204
            143 -> 32
            144 -> 90
            145 -> 108
            146 -> 165
            147 -> 209
            148 -> 38
            149 -> 9
            150 -> 100
            151 -> 183
            152 -> 148
            153 -> 97
            154 -> 133
            155 -> 118
            156 -> 44
            157 -> 151
            158 -> 12
            159 -> 132
            160 -> 205
            161 -> 218
            162 -> 127
            163 -> 46
            164 -> 242
            165 -> 142
            166 -> 181
            167 -> 195
            168 -> 224
            169 -> 182
            170 -> 15
            171 -> 123
            172 -> 170
            173 -> 47
            174 -> 211
            175 -> 191
            176 -> 138
            177 -> 56
            178 -> 16
            179 -> 230
            180 -> 79
            181 -> 106
            182 -> 158
            183 -> 11
            184 -> 184
            185 -> 111
            186 -> 117
            187 -> 134
            188 -> 173
            189 -> 239
            190 -> 227
            191 -> 62
            192 -> 65
            193 -> 196
            194 -> 198
            195 -> 226
            196 -> 102
            197 -> 166
            198 -> 243
            199 -> 214
            200 -> 41
            201 -> 91
            202 -> 216
            203 -> 60
            204 -> 150
            205 -> 229
            206 -> 255
            207 -> 3
            208 -> 10
            209 -> 80
            210 -> 131
            211 -> 72
            212 -> 249
            213 -> 43
            214 -> 130
            215 -> 185
            216 -> 197
            217 -> 199
            218 -> 252
            219 -> 120
            220 -> 232
            221 -> 234
            222 -> 4
            223 -> 45
            224 -> 244
            225 -> 14
            226 -> 187
            227 -> 20
            228 -> 78
            229 -> 96
            230 -> 240
            231 -> 161
            232 -> 57
            233 -> 219
            234 -> 112
            235 -> 28
            236 -> 125
            237 -> 145
            238 -> 210
            239 -> 139
            240 -> 246
            241 -> 169
            242 -> 71
            243 -> 168
            244 -> 101
            245 -> 213
            246 -> 7
            247 -> 153
            248 -> 238
            249 -> 231
            250 -> 42
            251 -> 186
            252 -> 30
            253 -> 83
            254 -> 113
            else -> 36
          }
          // Only the XOR of the two keys matters, so swapping key1 and key2 yields the same
          // result.
          val combinedKey = key1 xor key2
          // The even-position key is the low byte of the combined key minus the seed, brought back
          // into 0 to 255; for example, a low byte of 5 with a seed of 10 gives -5, which wraps to
          // 251.
          var evenKey = (combinedKey and 0xff) - seed
          if (evenKey < 0) {
            evenKey += 256
          }
          // The odd-position key uses bits 8 to 15 of the combined key instead, with the same
          // subtraction and wrap.
          var oddKey = ((combinedKey and 0xffff) ushr 8) - seed
          if (oddKey < 0) {
            oddKey += 256
          }
          // Even and odd positions each keep their own running key, so each decoded char depends
          // on every earlier char of the same parity.
          for (position in chars.indices) {
            val c = chars[position]
            if (position % 2 == 0) {
              chars[position] = (c.code xor evenKey).toChar()
              // The shifts rotate the 8-bit key right by 3 before the XOR with the decoded char;
              // for example, key 1 becomes 32, because bit 0 moves to bit 5 and the higher bits
              // are masked off by 0xff.
              evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
            } else {
              chars[position] = (c.code xor oddKey).toChar()
              oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
            }
          }
          // Interning makes equal decoded strings share one instance, and storing it in the cache
          // makes later calls skip decoding.
          decodedListenerStrings[slot] = String(chars).intern()
        }
        // The slot was filled either earlier or in the branch above, so the non-null assertion
        // holds here.
        return decodedListenerStrings[slot]!!
      }

      // The call sites below are linked lazily through the bootstrap method and cached in CallSiteLinkage cells.
      private fun intArraySite56(first: Long, second: Long): IntArray {
        // A null cell means site 56 has not been linked yet; the CallSite is built through the
        // shared bootstrap handle under the name "Q" with the (long, long) -> IntArray type.
        var linked = CallSiteLinkage.cells.get(56)
        if (linked == null) {
          linked = try {
            CallSiteLinkage.keep(56, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", longPairToIntArrayType()), null)
          } catch (error: LinkageError) {
            // A LinkageError is stored in the cell instead of being thrown here; every later get()
            // rethrows it, so linking is never retried for this cell.
            CallSiteLinkage.keep(56, null, error)
          }
        }
        try {
          // invokeExact needs the exact shape (long, long) -> IntArray. That shape comes from the
          // Long arguments and the IntArray cast, and it must match longPairToIntArrayType, or a
          // WrongMethodTypeException is thrown. Every throwable goes through CallSiteLinkage.pass before
          // it is rethrown.
          return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
        } catch (thrown: Throwable) {
          // pass rethrows the caught throwable itself, so the caller sees the original exception,
          // not a wrapper.
          throw CallSiteLinkage.pass(thrown)
        }
      }

      /**
       * Cell 57 holds the bootstrap handle shared by every call site here. A reflective lookup
       * failure is converted by CallSiteLinkage.failure before it is stored.
       */
      private fun bootstrapHandle(): MethodHandle {
        var linked = CallSiteLinkage.cells.get(57)
        if (linked == null) {
          linked = try {
            // findStatic resolves Bootstrap.a with the standard bootstrap shape from
            // bootstrapType; a failure is stored in cell 57 in the same way as call-site failures.
            CallSiteLinkage.keep(57, MethodHandles.lookup().findStatic(Bootstrap::class.java, "a", bootstrapType()), null)
          } catch (error: ReflectiveOperationException) {
            CallSiteLinkage.keep(57, null, CallSiteLinkage.failure(error))
          } catch (error: LinkageError) {
            CallSiteLinkage.keep(57, null, error)
          }
        }
        // get() rethrows any stored linkage error, so every site that needs the handle fails the
        // same way once the lookup has failed.
        return linked.get() as MethodHandle
      }

      /**
       * The shape (Lookup, String, MethodType) -> CallSite that the JVM uses for dynamic call site
       * bootstrap methods.
       */
      private fun bootstrapType(): MethodType {
        val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        return MethodType.methodType(CallSite::class.java, parameters)
      }

      /**
       * Both parameters are primitive long, so invokeExact callers must pass Long values that are
       * unboxed to long and must cast the result to IntArray.
       */
      private fun longPairToIntArrayType(): MethodType {
        val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
        return MethodType.methodType(IntArray::class.java, parameters)
      }

      /**
       * Same linking pattern as intArraySite56 but on cell 58 with the (Object, long, long) ->
       * IllegalStateException type; the exception is returned to the caller, not thrown.
       */
      private fun exceptionSite58(subject: Any?, first: Long, second: Long): IllegalStateException {
        var linked = CallSiteLinkage.cells.get(58)
        if (linked == null) {
          linked = try {
            CallSiteLinkage.keep(58, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", objectLongPairToExceptionType()), null)
          } catch (error: LinkageError) {
            CallSiteLinkage.keep(58, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(subject, first, second) as IllegalStateException
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }

      private fun objectLongPairToExceptionType(): MethodType {
        val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
        return MethodType.methodType(IllegalStateException::class.java, parameters)
      }

      /**
       * Identical to exceptionSite58 except that it uses cell 59, so its CallSite is linked and
       * cached on its own.
       */
      private fun exceptionSite59(subject: Any?, first: Long, second: Long): IllegalStateException {
        var linked = CallSiteLinkage.cells.get(59)
        if (linked == null) {
          linked = try {
            CallSiteLinkage.keep(59, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", objectLongPairToExceptionType()), null)
          } catch (error: LinkageError) {
            CallSiteLinkage.keep(59, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(subject, first, second) as IllegalStateException
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }

      /**
       * Identical to intArraySite56 except that it uses cell 60.
       */
      private fun intArraySite60(first: Long, second: Long): IntArray {
        var linked = CallSiteLinkage.cells.get(60)
        if (linked == null) {
          linked = try {
            CallSiteLinkage.keep(60, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", longPairToIntArrayType()), null)
          } catch (error: LinkageError) {
            CallSiteLinkage.keep(60, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }

      /**
       * Identical to exceptionSite58 except that it uses cell 61.
       */
      private fun exceptionSite61(subject: Any?, first: Long, second: Long): IllegalStateException {
        var linked = CallSiteLinkage.cells.get(61)
        if (linked == null) {
          linked = try {
            CallSiteLinkage.keep(61, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", objectLongPairToExceptionType()), null)
          } catch (error: LinkageError) {
            CallSiteLinkage.keep(61, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(subject, first, second) as IllegalStateException
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }

      /**
       * Identical to exceptionSite58 except that it uses cell 62.
       */
      private fun exceptionSite62(subject: Any?, first: Long, second: Long): IllegalStateException {
        var linked = CallSiteLinkage.cells.get(62)
        if (linked == null) {
          linked = try {
            CallSiteLinkage.keep(62, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", objectLongPairToExceptionType()), null)
          } catch (error: LinkageError) {
            CallSiteLinkage.keep(62, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(subject, first, second) as IllegalStateException
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }

      /**
       * Identical to intArraySite56 except that it uses cell 63.
       */
      private fun intArraySite63(first: Long, second: Long): IntArray {
        var linked = CallSiteLinkage.cells.get(63)
        if (linked == null) {
          linked = try {
            CallSiteLinkage.keep(63, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", longPairToIntArrayType()), null)
          } catch (error: LinkageError) {
            CallSiteLinkage.keep(63, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
        } catch (thrown: Throwable) {
          throw CallSiteLinkage.pass(thrown)
        }
      }

              // Links call site 64 on first use and builds the IllegalStateException through it
              private fun illegalStateFromCell64(source: Any?, first: Long, second: Long): IllegalStateException {
                  var linked = CallSiteLinkage.cells[64]
                  if (linked == null) {
                      linked = try {
                          CallSiteLinkage.keep(64, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", objectLongPairToExceptionType()), null)
                      } catch (error: LinkageError) {
                          CallSiteLinkage.keep(64, null, error)
                      }
                  }
                  try {
                      // source is typed Any?, which matches the Object slot of
                      // objectLongPairToExceptionType that invokeExact requires.
                      return (linked.get() as CallSite).target.invokeExact(source, first, second) as IllegalStateException
                  } catch (thrown: Throwable) {
                      throw CallSiteLinkage.pass(thrown)
                  }
              }

              // Links call site 65 on first use and builds the IllegalStateException through it
              private fun illegalStateFromCell65(source: Any?, first: Long, second: Long): IllegalStateException {
                  var linked = CallSiteLinkage.cells[65]
                  if (linked == null) {
                      linked = try {
                          CallSiteLinkage.keep(65, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", objectLongPairToExceptionType()), null)
                      } catch (error: LinkageError) {
                          CallSiteLinkage.keep(65, null, error)
                      }
                  }
                  try {
                      // As in illegalStateFromCell64, a stored linkage error surfaces from get()
                      // inside this try and is rethrown unchanged through pass.
                      return (linked.get() as CallSite).target.invokeExact(source, first, second) as IllegalStateException
                  } catch (thrown: Throwable) {
                      throw CallSiteLinkage.pass(thrown)
                  }
              }
    }
  }

  companion object {
        /**
         * Obtains or creates the project's single instance through the service container.
         */
        fun getInstance(project: Project): ProfilingConfigurationsManager = project.service<ProfilingConfigurationsManager>()

        /**
         * A nullable lookup used by MyRunManagerListener, which skips the update when this yields
         * null.
         */
        private fun tryGetInstance(project: Project): ProfilingConfigurationsManager? = project.serviceOrNull<ProfilingConfigurationsManager>()

    // Each call site is linked once through the bootstrap handle and cached in its own cell.
    private fun callSiteIntArray(seed: Long, carrier: Long): IntArray? {
      // This companion uses cells 0 to 8 (cell 1 is its bootstrap handle), while the listener's
      // companion uses 56 to 65 of the same 73-cell array; the index ranges must not overlap, or
      // one site would read another's CallSite.
      var linked = CallSiteLinkage.cells.get(0)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", longLongToIntArrayType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(0, null, error)
        }
      }
      try {
        // The cast to IntArray? together with the two Long arguments gives invokeExact the (long,
        // long) -> IntArray shape that longLongToIntArrayType declares.
        return (linked!!.get() as CallSite).target.invokeExact(seed, carrier) as IntArray?
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Links cell 2 with the (long, long) -> int type; the cast to Int makes invokeExact expect a
     * primitive int result.
     */
    private fun callSiteInt(seed: Long, carrier: Long): Int {
      var linked = CallSiteLinkage.cells.get(2)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", longLongToIntType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(2, null, error)
        }
      }
      try {
        return (linked!!.get() as CallSite).target.invokeExact(seed, carrier) as Int
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 3 uses the (int, long, long) -> void type; the invokeExact result is not used, which
     * matches the void return of intLongLongToVoidType.
     */
    private fun callSiteVoid(code: Int, seed: Long, carrier: Long) {
      var linked = CallSiteLinkage.cells.get(3)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", intLongLongToVoidType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(3, null, error)
        }
      }
      try {
        (linked!!.get() as CallSite).target.invokeExact(code, seed, carrier)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Same type as callSiteIntArray, but it is linked in cell 4, so the two sites hold separate
     * CallSites.
     */
    private fun callSiteIntArrayCopy(seed: Long, carrier: Long): IntArray? {
      var linked = CallSiteLinkage.cells.get(4)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", longLongToIntArrayType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(4, null, error)
        }
      }
      try {
        return (linked!!.get() as CallSite).target.invokeExact(seed, carrier) as IntArray?
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Links cell 5 with the (Object, long, long) -> IllegalStateException type and returns the
     * exception the target builds.
     */
    private fun callSiteException(token: Any?, seed: Long, carrier: Long): IllegalStateException {
      var linked = CallSiteLinkage.cells.get(5)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", objectLongLongToExceptionType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(5, null, error)
        }
      }
      try {
        return (linked!!.get() as CallSite).target.invokeExact(token, seed, carrier) as IllegalStateException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Same as callSiteException but on cell 6.
     */
    private fun callSiteExceptionB(token: Any?, seed: Long, carrier: Long): IllegalStateException {
      var linked = CallSiteLinkage.cells.get(6)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", objectLongLongToExceptionType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(6, null, error)
        }
      }
      try {
        return (linked!!.get() as CallSite).target.invokeExact(token, seed, carrier) as IllegalStateException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Same as callSiteException but on cell 7.
     */
    private fun callSiteExceptionC(token: Any?, seed: Long, carrier: Long): IllegalStateException {
      var linked = CallSiteLinkage.cells.get(7)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", objectLongLongToExceptionType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(7, null, error)
        }
      }
      try {
        return (linked!!.get() as CallSite).target.invokeExact(token, seed, carrier) as IllegalStateException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Same as callSiteException but on cell 8.
     */
    private fun callSiteExceptionD(token: Any?, seed: Long, carrier: Long): IllegalStateException {
      var linked = CallSiteLinkage.cells.get(8)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", objectLongLongToExceptionType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(8, null, error)
        }
      }
      try {
        return (linked!!.get() as CallSite).target.invokeExact(token, seed, carrier) as IllegalStateException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cache of decoded strings indexed by tag; a null entry means that tag has not been decoded
     * yet.
     */
    private val decodedStrings: Array<String?> = arrayOf()

    // Decodes an encrypted string constant once and caches the interned result.
    private fun decodeCallSiteValue(seed: Int, left: Int, right: Int): String? {
      // The tag keeps only the low 16 bits, so it must index into both encryptedStrings and
      // decodedStrings.
      val tag = (seed xor right xor 0x7fef) and 0x0000FFFF
      if (decodedStrings[tag] == null) {
        val buffer = encryptedStrings[tag].toCharArray()
        // The low byte of the first encoded char selects the mask from this table; a byte that no
        // branch lists takes the else value.
        val mask = when (buffer[0].code and 0xFF) {
          0 -> 0x000000E1
          1 -> 0x000000E6
          2 -> 0x00000087
          3 -> 0x00000008
          4 -> 0x00000001
          5 -> 0x000000B3
          6 -> 0x000000F5
          7 -> 0x0000003D
          8 -> 0x000000AA
          9 -> 0x00000090
          10 -> 0x00000012
          11 -> 0x00000072
          12 -> 0x00000011
          13 -> 0x00000035
          14 -> 0x000000A7
          15 -> 0x00000032
          16 -> 0x00000020
          17 -> 0x000000F7
          18 -> 0x00000005
          19 -> 0x000000F3
          20 -> 0x000000EF
          21 -> 0x000000F6
          22 -> 0x00000025
          23 -> 0x00000075
          24 -> 0x0000002A
          25 -> 0x0000007E
          26 -> 0x0000005C
          27 -> 0x000000B5
          28 -> 0x00000048
          29 -> 0x00000063
          30 -> 0x000000DB
          31 -> 0x0000006A
          32 -> 0x000000EC
          33 -> 0x000000A9
          34 -> 0x0000006C
          35 -> 0x00000038
          36 -> 0x0000002B
          37 -> 0x0000005F
          38 -> 0x000000BC
          39 -> 0x00000099
          40 -> 0x00000078
          41 -> 0x000000D7
          42 -> 0x00000059
          43 -> 0x00000052
          44 -> 0x000000CF
          45 -> 0x000000E5
          46 -> 0x000000B7
          47 -> 0x0000004A
          48 -> 0x0000001A
          49 -> 0x0000006F
          50 -> 0x0000008C
          51 -> 0x00000071
          52 -> 0x000000B6
          53 -> 0x00000051
          54 -> 0x000000E8
          55 -> 0x00000073
          56 -> 0x0000009D
          57 -> 0x0000002E
          58 -> 0x00000092
          59 -> 0x000000EA
          60 -> 0x000000D9
          61 -> 0x000000BF
          62 -> 0x00000086
          63 -> 0x00000027
          64 -> 0x000000D4
          65 -> 0x000000CC
          66 -> 0x00000043
          67 -> 0x00000088
          68 -> 0x0000004E
          69 -> 0x0000009C
          70 -> 0x000000FC
          71 -> 0x000000E9
          72 -> 0x00000070
          73 -> 0x00000033
          74 -> 0x00000069
          75 -> 0x00000091
          76 -> 0x000000D3
          77 -> 0x000000D1
          78 -> 0x00000024
          79 -> 0x0000009B
          80 -> 0x00000057
          81 -> 0x00000007
          82 -> 0x00000046
          83 -> 0x000000CE
          84 -> 0x00000061
          85 -> 0x0000008F
          86 -> 0x000000F4
          87 -> 0x000000DD
          88 -> 0x0000002C
          89 -> 0x000000F2
          90 -> 0x00000047
          91 -> 0x000000E0
          92 -> 0x000000E3
          93 -> 0x0000001B
          94 -> 0x00000018
          95 -> 0x000000D8
          96 -> 0x0000009F
          97 -> 0x0000005A
          98 -> 0x000000ED
          99 -> 0x000000D0
          100 -> 0x000000A6
          101 -> 0x0000005B
          102 -> 0x0000003E
          103 -> 0x00000060
          104 -> 0x000000AD
          105 -> 0x000000C2
          106 -> 0x0000004F
          107 -> 0x0000000D
          108 -> 0x000000BB
          109 -> 0x000000D2
          110 -> 0x00000000
          111 -> 0x0000001D
          112 -> 0x00000094
          113 -> 0x00000098
          114 -> 0x00000013
          115 -> 0x00000039
          116 -> 0x000000C6
          117 -> 0x000000A8
          118 -> 0x0000000C
          119 -> 0x000000E7
          120 -> 0x000000A3
          121 -> 0x00000079
          122 -> 0x000000A1
          123 -> 0x00000030
          124 -> 0x00000080
          125 -> 0x00000036
          126 -> 0x00000021
          127 -> 0x00000083
          128 -> 0x0000007C
          129 -> 0x0000008A
          130 -> 0x000000AE
          131 -> 0x00000029
          132 -> 0x000000B4
          133 -> 0x0000001C
          134 -> 0x000000C0
          135 -> 0x000000F8
          136 -> 0x00000077
          137 -> 0x00000084
          138 -> 0x000000BD
          139 -> 0x00000089
          140 -> 0x00000050
          141 -> 0x0000000B
          142 -> 0x00000081
          143 -> 0x00000093
          144 -> 0x000000A0
          145 -> 0x0000008B
          146 -> 0x00000096
          147 -> 0x000000FA
          148 -> 0x000000A5
          149 -> 0x0000002D
          150 -> 0x000000AB
          151 -> 0x000000E4
          152 -> 0x0000007F
          153 -> 0x00000041
          154 -> 0x0000000F
          155 -> 0x00000037
          156 -> 0x000000B2
          157 -> 0x00000056
          158 -> 0x0000004B
          159 -> 0x0000006D
          160 -> 0x00000003
          161 -> 0x00000004
          162 -> 0x000000FF
          163 -> 0x000000C8
          164 -> 0x00000042
          165 -> 0x000000DE
          166 -> 0x0000000A
          167 -> 0x00000065
          168 -> 0x000000C5
          169 -> 0x00000049
          170 -> 0x000000CB
          171 -> 0x0000004D
          172 -> 0x000000A2
          173 -> 0x0000003B
          174 -> 0x00000067
          175 -> 0x000000EE
          176 -> 0x00000014
          177 -> 0x00000006
          178 -> 0x0000001E
          179 -> 0x00000040
          180 -> 0x00000045
          181 -> 0x000000A4
          182 -> 0x000000FE
          183 -> 0x0000008D
          184 -> 0x00000068
          185 -> 0x0000003A
          186 -> 0x000000F1
          187 -> 0x000000D5
          188 -> 0x0000003F
          189 -> 0x000000F9
          190 -> 0x0000007B
          191 -> 0x00000082
          192 -> 0x00000055
          193 -> 0x000000C7
          194 -> 0x000000B9
          195 -> 0x000000AF
          196 -> 0x000000BA
          197 -> 0x000000F0
          198 -> 0x000000B8
          199 -> 0x00000066
          200 -> 0x0000001F
          201 -> 0x0000006E
          202 -> 0x0000004C
          203 -> 0x000000DA
          204 -> 0x000000C4
          205 -> 0x00000015
          206 -> 0x0000009A
          207 -> 0x000000C9
          208 -> 0x00000054
          209 -> 0x00000074
          210 -> 0x00000062
          211 -> 0x00000022
          212 -> 0x00000026
          213 -> 0x00000053
          214 -> 0x00000009
          215 -> 0x0000007D
          216 -> 0x0000006B
          217 -> 0x0000005D
          218 -> 0x000000C1
          219 -> 0x000000EB
          220 -> 0x000000C3
          221 -> 0x000000DC
          222 -> 0x00000017
          223 -> 0x00000034
          224 -> 0x000000CA
          225 -> 0x00000010
          226 -> 0x0000002F
          227 -> 0x00000023
          228 -> 0x000000BE
          229 -> 0x0000008E
          230 -> 0x0000005E
          231 -> 0x00000044
          232 -> 0x000000E2
          233 -> 0x00000076
          234 -> 0x0000000E
          235 -> 0x00000031
          236 -> 0x00000097
          237 -> 0x0000003C
          238 -> 0x0000007A
          239 -> 0x00000095
          240 -> 0x000000B1
          241 -> 0x000000CD
          242 -> 0x00000016
          243 -> 0x000000B0
          244 -> 0x00000019
          245 -> 0x0000009E
          246 -> 0x00000028
          247 -> 0x00000058
          248 -> 0x000000AC
          249 -> 0x00000085
          250 -> 0x000000FB
          251 -> 0x000000D6
          252 -> 0x00000002
          253 -> 0x000000DF
          254 -> 0x00000064
          else -> 0x000000FD
        }
        // As in decodeString, only the XOR of left and right matters, and the mask is subtracted
        // from the low byte and from bits 8 to 15 to form the two running keys.
        val key = left xor right
        var dist = (key and 0x000000FF) - mask
        // A negative difference wraps into 0 to 255; for example, a low byte of 0 with a mask of 1
        // gives -1, which becomes 255.
        if (dist < 0) dist += 256
        var dist2 = ((key and 0x0000FFFF) ushr 8) - mask
        if (dist2 < 0) dist2 += 256
        for (i in buffer.indices) {
          if ((i % 2) == 0) {
            // Even positions use dist and odd positions use dist2; each key is rotated right by 3
            // within a byte and mixed with the char just decoded.
            buffer[i] = (buffer[i].code xor dist).toChar()
            dist = (((dist ushr 3) or (dist shl 5)) xor buffer[i].code) and 0x000000FF
          }
          else {
            buffer[i] = (buffer[i].code xor dist2).toChar()
            dist2 = (((dist2 ushr 3) or (dist2 shl 5)) xor buffer[i].code) and 0x000000FF
          }
        }
        // The interned result is cached, so each tag is decoded at most once.
        decodedStrings[tag] = (String(buffer).intern())
      }
      // Returns the cached value, which is non-null once the branch above has run.
      return decodedStrings[tag]
    }

    private val encryptedStrings: Array<String> = arrayOf()

    /**
     * Cell 1 holds the bootstrap handle for the sites in cells 0 to 8; a lookup failure is
     * converted by failure and stored, so every later call rethrows it.
     */
    private fun bootstrapHandle(): MethodHandle {
      var linked = CallSiteLinkage.cells.get(1)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Bootstrap::class.java, "a", bootstrapType()), null)
        }
        catch (error: ReflectiveOperationException) {
          CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(1, null, error)
        }
      }
      return linked!!.get() as MethodHandle
    }

    /**
     * Declared nullable, but it always returns the (Lookup, String, MethodType) -> CallSite type
     * that findStatic needs.
     */
    private fun bootstrapType(): MethodType? {
      return MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    }

    private fun longLongToIntArrayType(): MethodType? {
      return MethodType.methodType(IntArray::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    }

    /**
     * The first parameter is Object, so any value, including null, can be passed in that slot.
     */
    private fun objectLongLongToExceptionType(): MethodType? {
      return MethodType.methodType(IllegalStateException::class.java, Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    }

    private fun longLongToIntType(): MethodType? {
      return MethodType.methodType(java.lang.Integer.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE)
    }

    private fun intLongLongToVoidType(): MethodType? {
      return MethodType.methodType(java.lang.Void.TYPE, java.lang.Integer.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE)
    }



      // Result of linking a call site once: either the linked value or the linkage error
      class CallSiteLinkage(
          private val value: Any?,
          private val error: LinkageError?,
      ) {
          /**
           * Each call rethrows the stored error if there is one; otherwise it returns the linked
           * value, so a failed link fails the same way on every use.
           */
          fun get(): Any? = error?.let { throw it }
              ?: value

          companion object {
              /**
               * Each slot holds one lazily linked site.
               */
              val cells = AtomicReferenceArray<CallSiteLinkage>(73)

              /**
               * compareAndSet keeps only the first result stored in a cell; a thread that loses
               * the race gets the winner's entry back, so all callers share one CallSite or one
               * error.
               */
              fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
                  cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                  return cells[cell]!!
              }

              /**
               * The arguments are the lookup, the name and the requested MethodType, passed to the
               * bootstrap handle in that order, so arguments[2] is the type that the linked target
               * must match.
               */
              fun site(
                  bootstrap: MethodHandle,
                  vararg arguments: Any?,
              ): Any? {
                  return try {
                      when (val made = bootstrap.invokeWithArguments(*arguments)) {
                          // A result that is not a CallSite is rejected with a ClassCastException,
                          // which the catch below turns into a BootstrapMethodError.
                          !is CallSite -> throw ClassCastException()
                          else ->
                              if (made.target.type() != arguments[2]) {
                                  throw WrongMethodTypeException()
                              } else {
                                  made
                              }
                      }
                  } catch (error: Error) {
                      throw error
                  } catch (thrown: Throwable) {
                      throw BootstrapMethodError(thrown)
                  }
              }

              fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                  return try {
                      // The bootstrap must take at least two parameters and have Lookup as the
                      // first; otherwise a BootstrapMethodError is thrown before the bootstrap is
                      // called.
                      if (bootstrap.type()
                              .parameterCount() < 2 || bootstrap.type().parameterType(
                              0
                          ) != MethodHandles.Lookup::class.java
                      ) {
                          throw BootstrapMethodError()
                      }
                      // arguments[2] must be a Class here; the identity handle of that class casts
                      // the bootstrap result to it before returning.
                      MethodHandles.identity(arguments[2] as Class<*>)
                          .invoke(bootstrap.invokeWithArguments(*arguments))
                  } catch (error: Error) {
                      throw error
                  } catch (thrown: Throwable) {
                      throw BootstrapMethodError(thrown)
                  }
              }

              fun failure(thrown: ReflectiveOperationException): LinkageError {
                  // A reflective exception that already wraps a LinkageError yields that error as
                  // is.
                  if (thrown.cause is LinkageError) {
                      return thrown.cause as LinkageError
                  }
                  // The default is IncompatibleClassChangeError, which is replaced only for the
                  // three listed types; for example, NoSuchMethodException("m") becomes
                  // NoSuchMethodError("m"), with the exception itself as cause when it has no
                  // cause of its own.
                  var error: LinkageError = IncompatibleClassChangeError(thrown.message)
                  if (thrown is IllegalAccessException) { error = IllegalAccessError(thrown.message) }
                  if (thrown is NoSuchMethodException) { error = NoSuchMethodError(thrown.message) }
                  if (thrown is NoSuchFieldException) { error = NoSuchFieldError(thrown.message) }
                  error.initCause(thrown.cause ?: thrown)
                  return error
              }

              /**
               * The declared RuntimeException is never returned: the body rethrows the given
               * throwable as is, so throw pass(t) rethrows t, checked or not.
               */
              fun pass(thrown: Throwable): RuntimeException = throw thrown
          }
      }
  }

    fun runProfiling(dataContext: DataContext, profilingType: ExecutorType?) {
        // Without a selected run configuration or an executor type, this returns quietly without
        // profiling.
        val selectedRunConfiguration = RunManager.getInstance(project).selectedConfiguration ?: return
        val executorType = profilingType ?: return

        // A missing selected view is reported as an IllegalStateException with an empty message
        // instead of a quiet return.
        val currentActiveConfiguration = selectedConfigurationView.value ?: throw IllegalStateException("")
        // The profiler data is built from the selected view, so the profiling run uses the
        // configuration that matches the run configuration's OS and runtime.
        selectedRunConfiguration.runProfiling(dataContext, executorType, selectedRunConfiguration.createDotProfilerData(project, currentActiveConfiguration))
    }
}
