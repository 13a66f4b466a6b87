package app.profile

import android.os.SystemClock
import android.util.Log
import app.arrays.ArrayUtil
import app.bytes.BoundsUtil
import app.bytes.ImmutableBytes
import app.components.ComponentDef
import app.dispatch.DispatchConfig
import app.dispatch.DispatchDecorator
import app.dispatch.DispatchFlag
import app.dispatch.PriorityConfig
import app.hex.HexDigits
import app.installer.InstallCallback
import app.priority.DeliveryPriority
import app.supply.ValueSource
import app.text.TextCharsets
import com.google.android.gms.common.api.internal.b0_2
import com.google.android.gms.common.api.internal.s_2
import com.google.firebase.components.ComponentRegistrar
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executors

class ProfileInstallSupport(val kind: Int) : ValueSource, s_2, InstallCallback {
    override fun logDiagnostic() {
        // Kind 12 stays silent here and in onResultCode. All other kinds log.
        when (this.kind) {
            12 -> {
            }
            else -> Log.d(
                "ProfileInstaller",
                "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
            )
        }
    }

    private fun clearState() {
    }

    private fun discardResult(resultCode: Int, operation: Any?) {
    }

    override fun onResultCode(resultCode: Int, operation: Any?) {
        when (this.kind) {
            12 -> {
            }
            else -> {
                val resultMessage: String?
                resultMessage = when (resultCode) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                // Codes 6, 7 and 8 are logged as errors with operation as the Throwable, so
                // operation must be a Throwable or null for them. All other codes go to debug.
                if (resultCode != 6 && resultCode != 7) {
                    if (resultCode != 8) {
                        Log.d("ProfileInstaller", resultMessage)
                        return
                    }
                }
                Log.e("ProfileInstaller", resultMessage, operation as Throwable?)
            }
        }
    }

    fun currentTime(): Long {
        // Kind 9 uses elapsedRealtime, which counts from boot and does not jump when the wall
        // clock is changed. Other kinds use wall-clock milliseconds.
        if (this.kind != 9) {
            return System.currentTimeMillis()
        }
        return SystemClock.elapsedRealtime()
    }

    override fun get(): Any? {
        // Every kind other than 1 creates a new single-thread executor on each call.
        if (this.kind != 1) {
            return b0_2(Executors.newSingleThreadExecutor(), 1)
        }
        // Kind 10 is not 9, so this clock reports System.currentTimeMillis.
        val k = ProfileInstallSupport(10)
        val map = HashMap<DeliveryPriority, PriorityConfig>()
        val emptySet = Collections.emptySet<DispatchFlag>()
        val flags = emptySet
            ?: throw NullPointerException("Null flags")
        // 30000 ms is 30 seconds and 86400000 ms is one day. HIGHEST below uses 1 second, and
        // VERY_LOW uses one day for both values plus DEVICE_IDLE.
        map[DeliveryPriority.DEFAULT] = PriorityConfig(
            30000L,
            86400000L,
            flags
        )
        val flags2 = emptySet
            ?: throw NullPointerException("Null flags")
        map[DeliveryPriority.HIGHEST] = PriorityConfig(
            1000L,
            86400000L,
            flags2
        )
        val flags3 = emptySet
            ?: throw NullPointerException("Null flags")
        val flags4 = Collections.unmodifiableSet(
            HashSet(
                Arrays.asList(*arrayOf(DispatchFlag.DEVICE_IDLE))
            ))
            ?: throw NullPointerException("Null flags")
        map[DeliveryPriority.VERY_LOW] = PriorityConfig(
            86400000L,
            86400000L,
            flags4
        )
        // Every DeliveryPriority constant needs an entry above. Adding a constant without one
        // makes this throw at runtime.
        if (map.keys.size < DeliveryPriority.values().size) {
            throw IllegalStateException("Not all priorities have been configured")
        }
        HashMap<DeliveryPriority, PriorityConfig>()
        return DispatchConfig(
            k,
            map
        )
    }

    fun wrapComponents(componentRegistrar: ComponentRegistrar): List<*> {
        val list = ArrayList<Any?>()
        for (def in componentRegistrar.components as List<ComponentDef>) {
            val name = def.name
            var def2: ComponentDef?
            if (name == null) {
                def2 = def
            } else {
                val reg = DispatchDecorator(
                    6,
                    name,
                    def
                )
                def2 = ComponentDef(
                    name, def.providedTypes, def.dependencies, def.instantiation, def.type, reg, def.events
                )
            }
            list.add(def2)
        }
        return list
    }

    companion object {
        @JvmField
        var instance: ProfileInstallSupport? = null

        @JvmStatic
        fun fromUtf8(str: String): ImmutableBytes {
            val bytes = str.toByteArray(TextCharsets.UTF_8)
            val result = ImmutableBytes(bytes)
            // The source string is kept on the result alongside its UTF-8 bytes.
            result.text = str
            return result
        }

        @JvmStatic
        fun fromBytes(bytes: ByteArray): ImmutableBytes {
            val empty = ImmutableBytes.EMPTY
            val size = bytes.size
            BoundsUtil.checkBounds(bytes.size.toLong(), 0.toLong(), size.toLong())
            val copy = ArrayUtil.copyRange(bytes, size)
            return ImmutableBytes(copy)
        }

        @JvmStatic
        fun fromHex(str: String): ImmutableBytes {
            // Each byte takes two characters, so odd lengths are rejected.
            if (str.length % 2 != 0) {
                throw IllegalArgumentException("Unexpected hex string: ${str}")
            }
            val bytes = ByteArray(str.length / 2)
            for (i in bytes.indices) {
                val hexDigitToInt = HexDigits.decode(str.get(i * 2))
                val hexDigitToInt2 = HexDigits.decode(str.get(i * 2 + 1))
                // The first digit of each pair is the high nibble. Digit values 4 and 15 give 4
                // shl 4 + 15 = 79, and 15 and 15 give 255, which toByte wraps to -1.
                bytes[i] = (((hexDigitToInt shl 4) + hexDigitToInt2).toByte())
            }
            return ImmutableBytes(bytes)
        }
    }
}
