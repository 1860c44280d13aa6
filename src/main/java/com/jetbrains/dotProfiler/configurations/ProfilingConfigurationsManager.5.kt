package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunManagerListener
import com.intellij.openapi.components.Service
import com.jetbrains.dotTrace.Bootstrap
import com.jetbrains.rd.platform.util.idea.LifetimedService

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager : LifetimedService() {

  companion object {
    private val encryptedStrings: Array<String>
    private val decodedStrings: Array<String?>
  }

  class MyRunManagerListener : RunManagerListener {

    companion object {
      private val encryptedListenerStrings: Array<String>
      private val decodedListenerStrings: Array<String?>

      /**
       * Returns its argument unchanged, so a call site can wrap an exception expression without
       * altering it.
       */
      private fun sameException(e: IllegalStateException): IllegalStateException {
        return e
      }

      // Decodes an entry of the string table once and caches the interned result.
      private fun decodeString(index: Int, key1: Int, key2: Int): String {
        // Only the low 16 bits of index ^ key2 ^ 0xffff9222 pick the slot, and the slot must be
        // below the table length. For example, if index ^ key2 is 0x9222, the slot is 0.
        val slot = (index xor key2 xor 0xffff9222.toInt()) and 0xffff
        if (decodedListenerStrings[slot] == null) {
          val chars = encryptedListenerStrings[slot].toCharArray()
          // The low byte of the first stored character picks the seed. Values 0 to 254 are listed
          // and 255 falls to the else branch. An empty entry would throw here.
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
          val combinedKey = key1 xor key2
          // The low byte of key1 ^ key2, minus the seed, is wrapped back into 0..255. For example,
          // a low byte of 10 with seed 99 gives -89, which becomes 167.
          var evenKey = (combinedKey and 0xff) - seed
          if (evenKey < 0) {
            evenKey += 256
          }
          // Bits 8 to 15 of the combined key give the odd-position key, wrapped the same way.
          var oddKey = ((combinedKey and 0xffff) ushr 8) - seed
          if (oddKey < 0) {
            oddKey += 256
          }
          // Even and odd positions each carry their own running key. After each character, that
          // key is rotated right by 3 within 8 bits and XORed with the character just produced.
          // Each output therefore depends on the earlier outputs at the same parity, so positions
          // must be processed in order. The first character is decoded too, even though its raw
          // value chose the seed.
          for (position in chars.indices) {
            val c = chars[position]
            if (position % 2 == 0) {
              // The key never exceeds 255, so only the low byte of each character changes.
              chars[position] = (c.code xor evenKey).toChar()
              evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
            } else {
              chars[position] = (c.code xor oddKey).toChar()
              oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
            }
          }
          // Concurrent first calls may both decode the same slot. Interning makes them store the
          // same instance.
          decodedListenerStrings[slot] = String(chars).intern()
        }
        // Cannot be null here, because the slot was either already filled or assigned just above.
        return decodedListenerStrings[slot]!!
      }

      // The call sites below are linked lazily through the bootstrap method and cached in Linkage cells.
      private fun intArraySite56(first: Long, second: Long): IntArray {
        var linked = Linkage.cells.get(56)
        if (linked == null) {
          linked = try {
            Linkage.keep(56, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", longPairToIntArrayType()), null)
          } catch (error: LinkageError) {
            Linkage.keep(56, null, error)
          }
        }
        try {
          // invokeExact needs the exact shape (long, long) -> IntArray. That shape comes from the
          // Long arguments and the IntArray cast, and it must match longPairToIntArrayType, or a
          // WrongMethodTypeException is thrown. Every throwable goes through Linkage.pass before
          // it is rethrown.
          return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
        } catch (thrown: Throwable) {
          throw Linkage.pass(thrown)
        }
      }

      /**
       * Cell 57 holds the bootstrap handle shared by every call site here. A reflective lookup
       * failure is converted by Linkage.failure before it is stored.
       */
      private fun bootstrapHandle(): MethodHandle {
        var linked = Linkage.cells.get(57)
        if (linked == null) {
          linked = try {
            Linkage.keep(57, MethodHandles.lookup().findStatic(Bootstrap::class.java, "a", bootstrapType()), null)
          } catch (error: ReflectiveOperationException) {
            Linkage.keep(57, null, Linkage.failure(error))
          } catch (error: LinkageError) {
            Linkage.keep(57, null, error)
          }
        }
        return linked.get() as MethodHandle
      }

      /**
       * This is the signature an invokedynamic bootstrap method must have: (Lookup, String,
       * MethodType) returning CallSite.
       */
      private fun bootstrapType(): MethodType {
        val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        return MethodType.methodType(CallSite::class.java, parameters)
      }

      /**
       * Must stay identical to the argument and result types used by the IntArray call sites.
       */
      private fun longPairToIntArrayType(): MethodType {
        val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
        return MethodType.methodType(IntArray::class.java, parameters)
      }

      /**
       * Same pattern as cell 56, but it owns cell 58 and uses the shape (Object, long, long) ->
       * IllegalStateException.
       */
      private fun exceptionSite58(subject: Any?, first: Long, second: Long): IllegalStateException {
        var linked = Linkage.cells.get(58)
        if (linked == null) {
          linked = try {
            Linkage.keep(58, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", objectLongPairToExceptionType()), null)
          } catch (error: LinkageError) {
            Linkage.keep(58, null, error)
          }
        }
        try {
          // The subject argument is typed Any?, so it matches the Object parameter that
          // invokeExact requires.
          return (linked.get() as CallSite).target.invokeExact(subject, first, second) as IllegalStateException
        } catch (thrown: Throwable) {
          throw Linkage.pass(thrown)
        }
      }

      /**
       * Must stay identical to the types passed and cast in the exception call sites.
       */
      private fun objectLongPairToExceptionType(): MethodType {
        val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
        return MethodType.methodType(IllegalStateException::class.java, parameters)
      }

      /**
       * Uses the same name "Q" and shape as cell 58 but is linked separately into cell 59.
       */
      private fun exceptionSite59(subject: Any?, first: Long, second: Long): IllegalStateException {
        var linked = Linkage.cells.get(59)
        if (linked == null) {
          linked = try {
            Linkage.keep(59, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", objectLongPairToExceptionType()), null)
          } catch (error: LinkageError) {
            Linkage.keep(59, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(subject, first, second) as IllegalStateException
        } catch (thrown: Throwable) {
          throw Linkage.pass(thrown)
        }
      }

      /**
       * Has the same shape as cell 56, with its own cell 60.
       */
      private fun intArraySite60(first: Long, second: Long): IntArray {
        var linked = Linkage.cells.get(60)
        if (linked == null) {
          linked = try {
            Linkage.keep(60, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", longPairToIntArrayType()), null)
          } catch (error: LinkageError) {
            Linkage.keep(60, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
        } catch (thrown: Throwable) {
          throw Linkage.pass(thrown)
        }
      }

      /**
       * Has the same shape as cell 58, with its own cell 61.
       */
      private fun exceptionSite61(subject: Any?, first: Long, second: Long): IllegalStateException {
        var linked = Linkage.cells.get(61)
        if (linked == null) {
          linked = try {
            Linkage.keep(61, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", objectLongPairToExceptionType()), null)
          } catch (error: LinkageError) {
            Linkage.keep(61, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(subject, first, second) as IllegalStateException
        } catch (thrown: Throwable) {
          throw Linkage.pass(thrown)
        }
      }

      /**
       * Has the same shape as cell 58, with its own cell 62.
       */
      private fun exceptionSite62(subject: Any?, first: Long, second: Long): IllegalStateException {
        var linked = Linkage.cells.get(62)
        if (linked == null) {
          linked = try {
            Linkage.keep(62, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", objectLongPairToExceptionType()), null)
          } catch (error: LinkageError) {
            Linkage.keep(62, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(subject, first, second) as IllegalStateException
        } catch (thrown: Throwable) {
          throw Linkage.pass(thrown)
        }
      }

      /**
       * Has the same shape as cell 56, with its own cell 63.
       */
      private fun intArraySite63(first: Long, second: Long): IntArray {
        var linked = Linkage.cells.get(63)
        if (linked == null) {
          linked = try {
            Linkage.keep(63, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", longPairToIntArrayType()), null)
          } catch (error: LinkageError) {
            Linkage.keep(63, null, error)
          }
        }
        try {
          return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
        } catch (thrown: Throwable) {
          throw Linkage.pass(thrown)
        }
      }
    }
  }
}
