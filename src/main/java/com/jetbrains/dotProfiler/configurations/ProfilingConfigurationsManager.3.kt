package com.jetbrains.dotProfiler.configurations

import com.intellij.openapi.components.Service
import com.jetbrains.dotTrace.Bootstrap
import com.jetbrains.rd.platform.util.idea.LifetimedService

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager : LifetimedService() {
  private companion object {
    // Each call site is linked once through the bootstrap handle and cached in its own cell.
    private fun callSiteIntArray(seed: Long, carrier: Long): IntArray? {
      // Cell 0 holds this call site, and cell 1 is reserved for the bootstrap handle. Every call
      // site uses its own index even when its type matches another's (0 and 4; 5 to 8), so each
      // gets its own call site.
      var linked = CallSiteLinkage.cells.get(0)
      if (linked == null) {
        linked = try {
          // The lookup comes from this companion, so the bootstrap method sees this class as the
          // caller.
          CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "Q", longLongToIntArrayType()), null)
        }
        catch (error: LinkageError) {
          // A LinkageError from linking is handed to keep in place of a call site instead of being
          // thrown here.
          CallSiteLinkage.keep(0, null, error)
        }
      }
      try {
        // invokeExact needs the exact static type. The IntArray? cast sets the return type, so it
        // must match longLongToIntArrayType(), or the call fails with WrongMethodTypeException.
        return (linked!!.get() as CallSite).target.invokeExact(seed, carrier) as IntArray?
      }
      catch (thrown: Throwable) {
        // Any Throwable from the target, checked or not, is passed through pass, and whatever pass
        // returns is thrown.
        throw CallSiteLinkage.pass(thrown)
      }
    }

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
        // The Int cast must stay a primitive int to match longLongToIntType(). Boxing it would
        // change the call's type.
        return (linked!!.get() as CallSite).target.invokeExact(seed, carrier) as Int
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * With no cast, the call type returns void, which matches intLongLongToVoidType().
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
     * The exception is returned, not thrown, so the caller decides whether to throw it.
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
        // The argument is typed Any? and the cast is IllegalStateException, both matching
        // objectLongLongToExceptionType() exactly.
        return (linked!!.get() as CallSite).target.invokeExact(token, seed, carrier) as IllegalStateException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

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
     * This is indexed by the same tag as encryptedStrings, and null means that entry has not been
     * decoded yet.
     */
    private val decodedStrings: Array<String?>

    // Decodes an encrypted string constant once and caches the interned result.
    private fun decodeCallSiteValue(seed: Int, left: Int, right: Int): String? {
      // The tag always falls in 0..65535 and must be a valid index into both arrays. For example,
      // seed = 0x7fef and right = 1 give tag 1.
      val tag = (seed xor right xor 0x7fef) and 0x0000FFFF
      // The check is not synchronized. Two threads may both decode the same entry, and intern
      // gives them one shared instance.
      if (decodedStrings[tag] == null) {
        // The entry must not be empty, because buffer[0] is read before the loop.
        val buffer = encryptedStrings[tag].toCharArray()
        // Only the low byte of the first char picks the mask, and a value of 255 falls to else.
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
        // Only the low 16 bits of left xor right are used, and seed plays no part in the key.
        val key = left xor right
        // The low byte minus the mask, wrapped into 0..255. For key 0x1234 and mask 0x40, 0x34 -
        // 0x40 = -12 gives 244.
        var dist = (key and 0x000000FF) - mask
        if (dist < 0) dist += 256
        // The second byte minus the mask, wrapped the same way. For the same key, 0x12 - 0x40 =
        // -46 gives 210.
        var dist2 = ((key and 0x0000FFFF) ushr 8) - mask
        if (dist2 < 0) dist2 += 256
        // Chars at even positions use dist and chars at odd positions use dist2. Each step depends
        // on the char decoded before it in its stream, so decoding must run in order from index 0.
        for (i in buffer.indices) {
          if ((i % 2) == 0) {
            // XOR changes only the low 8 bits of the 16-bit char, since dist stays within 0..255.
            buffer[i] = (buffer[i].code xor dist).toChar()
            // This rotates dist right by 3 within a byte, then mixes in the decoded char; for
            // example, 0x01 becomes 0x20 before the XOR. The 0xFF mask keeps dist in 0..255 even
            // for chars above 255.
            dist = (((dist ushr 3) or (dist shl 5)) xor buffer[i].code) and 0x000000FF
          }
          else {
            buffer[i] = (buffer[i].code xor dist2).toChar()
            dist2 = (((dist2 ushr 3) or (dist2 shl 5)) xor buffer[i].code) and 0x000000FF
          }
        }
        // intern makes equal decoded values share a single String instance.
        decodedStrings[tag] = (String(buffer).intern())
      }
      return decodedStrings[tag]
    }

    private val encryptedStrings: Array<String>

    /**
     * This links the static method "a" on Bootstrap once and keeps it in cell 1. Every call site
     * uses it to link itself.
     */
    private fun bootstrapHandle(): MethodHandle? {
      var linked = CallSiteLinkage.cells.get(1)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Bootstrap::class.java, "a", bootstrapType()), null)
        }
        catch (error: ReflectiveOperationException) {
          // A ReflectiveOperationException is converted by failure before it is stored, while a
          // LinkageError is stored as it is.
          CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(1, null, error)
        }
      }
      // The handle is typed nullable, so the cast accepts a null handle.
      return linked!!.get() as MethodHandle?
    }

    private fun bootstrapType(): MethodType? {
      // The parameters are (Lookup, String, MethodType) and the return is CallSite, the shape of a
      // JVM bootstrap method.
      return MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    }

    /**
     * This and the other type helpers build a new MethodType on every call. Each must stay in step
     * with the argument types and the cast at its invokeExact.
     */
    private fun longLongToIntArrayType(): MethodType? {
      return MethodType.methodType(IntArray::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    }

    private fun objectLongLongToExceptionType(): MethodType? {
      return MethodType.methodType(IllegalStateException::class.java, Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    }

    private fun longLongToIntType(): MethodType? {
      return MethodType.methodType(java.lang.Integer.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE)
    }

    private fun intLongLongToVoidType(): MethodType? {
      return MethodType.methodType(java.lang.Void.TYPE, java.lang.Integer.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE)
    }
  }
}
