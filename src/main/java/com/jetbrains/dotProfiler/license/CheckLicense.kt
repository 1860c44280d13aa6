/*
 * Asks CommonCheckLicense whether the product is licensed and mirrors the latest answer in a
 * shared RdProperty, which callers observe through getLastIsLicensedValue. Each check, whether
 * from isLicensed, updateLastIsLicensed or the polling loop, compares the fresh answer with the
 * stored one. When they differ, it queues the property update on the application's event thread.
 * The identifiers and log texts passed along are kept in an encoded table, and decodeString turns
 * each into text on first use and caches it.
 */
package com.jetbrains.dotProfiler.license

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.delay

object CheckLicense {
    /**
     * Returns the raw answer, which may be null. As a side effect it schedules a property update
     * when the answer differs from the stored value.
     */
    fun isLicensed(): Boolean? {
        val result = CommonCheckLicense.isLicensed(decodeString(-47115528, -47103827, 101305346506154L.toInt()))
        updateLastIsLicensedPropertyIfChanged(result)
        return result
    }


    /**
     * Records the activation and profiler types through the usage collector before forwarding the
     * request with its optional message.
     */
    fun requestLicense(message: String?, activationType: CollectorProfilerActivationType, profilerType: CollectorProfilerType) {
        DotProfilerLicenseActivationCollector.collect(activationType, profilerType)
        CommonCheckLicense.requestLicense(decodeString(39012186, 38999311, 98462164281352L.toInt()), message)
    }

    /**
     * Starts as null and changes only through the queued task in
     * updateLastIsLicensedPropertyIfChanged.
     */
    fun getLastIsLicensedValue(): RdProperty<Boolean?> = LastIsLicensedValue

    private fun updateLastIsLicensedPropertyIfChanged(newIsLicensed: Boolean?) {
        val lastLicenseValue = LastIsLicensedValue.value
        if (newIsLicensed != lastLicenseValue) {
            // The queued task stores a fresh answer from isLicensed rather than newIsLicensed. If
            // that answer matches the stored one by then, the inner comparison queues nothing
            // further.
            ApplicationManager.getApplication().invokeLater { LastIsLicensedValue.set(isLicensed()) }
        }
    }

    fun startPolling(lifetime: Lifetime, intervalMs: Long) {
        // The loop checks at once, then waits intervalMs between checks. It ends at the first
        // isAlive test after the lifetime terminates.
        lifetime.launchNonUrgentBackground {
            while (lifetime.isAlive) {
                updateLastIsLicensed()
                delay(intervalMs)
            }
        }
    }

    fun updateLastIsLicensed() {
        // Same check as isLicensed, except the new and stored values go to the trace log before
        // the comparison.
        val newLicensedValue = CommonCheckLicense.isLicensed(decodeString(2013354850, 2013331721, 111482184496181L.toInt()))
        val lastLicenseValue = LastIsLicensedValue.value
        logger.trace(
            decodeString(2013354849, -2013342552, 111482184496181L.toInt()) + newLicensedValue +
                decodeString(2013354848, 2013341906, 111482184496181L.toInt()) + lastLicenseValue
        )
        updateLastIsLicensedPropertyIfChanged(newLicensedValue)
    }

    private val logger = Logger.getInstance(CheckLicense::class.java)
    private val LastIsLicensedValue = RdProperty<Boolean?>(null)
    private val decodedStrings = arrayOfNulls<String>(9)
    private val stringTable = arrayOf("v\u0001~\u0017\u0083>&p\bz\u0018œ", "F·T\t¦~Aó\u000e÷\u001dµ", "ë\n¡ \u001d\bò\u0019\u001aü\u001euf¿âœ", "\tÒ \u0003\nù¨j-\u0014&\u0097", "V|Á\u001f\u0000b\u001fÁ\u0010\u000001\ny¦", "ÿ4Wq÷2S©«\tÓŸM=", "h\u0012ÀÒ³&(§zr\u0011\u0003´Y'¤Aê\u001e", "óé}Ïl.Iœ\u001fe¬JF\u0081éîý\"", "lfSTV½*Œ5Ë\u001aÓ°åT")
    private val decodeShift = intArrayOf( // Key byte chosen by the first character of an encoded string
        0x9e, 0x42, 0xcc, 0xb8, 0x10, 0x91, 0xcd, 0xa1, 0xac, 0x21, 0x8c, 0xd6, 0x18, 0xbe, 0xf8, 0x8f,
        0xc9, 0x74, 0x9f, 0xd1, 0xe4, 0x67, 0x37, 0x96, 0xab, 0x05, 0xbd, 0x5d, 0x1b, 0x47, 0x68, 0xd5,
        0x5b, 0xc8, 0xef, 0x4f, 0xfc, 0xc2, 0x97, 0xc1, 0xad, 0x82, 0x51, 0xfe, 0x14, 0xfa, 0x54, 0x78,
        0xf0, 0x40, 0x85, 0x22, 0xcb, 0x87, 0x12, 0xd7, 0x45, 0xba, 0x31, 0x4e, 0x50, 0x89, 0x93, 0x08,
        0xc5, 0xc6, 0x72, 0x17, 0xdb, 0xd0, 0xb5, 0xea, 0xc7, 0x9b, 0x3d, 0x76, 0x8b, 0xf7, 0xd8, 0x56,
        0x09, 0x41, 0x32, 0x58, 0xa3, 0xec, 0x1f, 0x1c, 0x3b, 0xe3, 0xf9, 0x2a, 0xb0, 0xce, 0xa4, 0x6e,
        0xe9, 0x80, 0x49, 0x5c, 0xb2, 0x84, 0x3c, 0x36, 0x90, 0x1e, 0x0e, 0x33, 0x71, 0xee, 0x0a, 0xf4,
        0x04, 0x57, 0x07, 0xde, 0x24, 0x86, 0x88, 0xe1, 0x4d, 0xb4, 0x2e, 0xa5, 0x7c, 0x2f, 0xa6, 0x48,
        0x29, 0xff, 0xe2, 0xbb, 0x7d, 0x34, 0xe6, 0x73, 0x43, 0x6d, 0xa8, 0x06, 0xf5, 0x44, 0xe7, 0x03,
        0x94, 0xdf, 0x60, 0x6a, 0x2c, 0xdd, 0x83, 0xb3, 0x99, 0x69, 0x8e, 0xe0, 0xa2, 0x7e, 0xa9, 0xc3,
        0xda, 0x19, 0xaa, 0x0d, 0x64, 0x00, 0xfb, 0x20, 0xd2, 0x0f, 0xcf, 0xb1, 0x55, 0xf6, 0x4a, 0xa7,
        0x7b, 0x1a,
        0x1d, 0x4c, 0x3f, 0x4b, 0x62, 0xa0, 0x7a, 0x01, 0x3a, 0xe8, 0x30, 0xed, 0x98, 0xf3, 0xb7, 0xc4,
        0x6f, 0x39, 0xca, 0xeb, 0xc0, 0xb9, 0x15, 0x59, 0x65, 0x35, 0x9c, 0x6c, 0x28, 0xb6, 0x25, 0x8d,
        0x26, 0x11, 0x92, 0x0b, 0x46, 0xdc, 0x95, 0xbf, 0xf1, 0xd3, 0xaf, 0x5a, 0x27, 0x7f, 0x38, 0x79,
        0xf2, 0x9a, 0xd4, 0x52, 0x5f, 0x63, 0x5e, 0x16, 0x3e, 0xe5, 0xbc, 0x9d, 0x23, 0x2d, 0x66, 0x02,

        0xae, 0xd9, 0x81, 0x2b, 0x6b, 0x53, 0x13, 0x8a, 0x77, 0x61, 0xfd, 0x70, 0x0c, 0x75
    )
    /**
     * Must stay below stringTable, decodeShift and decodedStrings, because object properties
     * initialize top to bottom and an earlier call would read unassigned arrays.
     */
    private val PRODUCT_CODE = decodeString(45504497, -45493731, 29300312406191L.toInt())

    // Decodes an entry of the string table once and caches the result
    private fun decodeString(slotKey: Int, cipherKey: Int, salt: Int): String {
        // Infix xor and and share one precedence and group left to right, so this reads ((salt xor
        // slotKey) xor 0x2f56) and 0xffff. The result must fall in 0..8 to index the nine-entry
        // tables.
        val slot = salt xor slotKey xor 0x2f56 and 0xffff
        if (decodedStrings[slot] == null) {
            val chars = stringTable[slot].toCharArray()
            // Masking to one byte keeps the index within the 256 entries of decodeShift.
            val shift = decodeShift[chars[0].code and 0xff]
            val mixed = cipherKey xor salt
            // Each starting key is one byte of mixed minus the same shift, wrapped into 0..255.
            // For example, a low byte of 0x10 with a shift of 0x30 gives -32, which becomes 224.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // Rotates the key right by three bits within a byte, then mixes in the
                    // just-decoded character. Each output therefore depends on all earlier
                    // characters of the same parity, and even and odd positions run independent
                    // chains.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            decodedStrings[slot] = String(chars).intern()
        }
        // The null check above guarantees the slot is filled, so later calls return the cached
        // text without decoding again.
        return decodedStrings[slot].toString()
    }

}
