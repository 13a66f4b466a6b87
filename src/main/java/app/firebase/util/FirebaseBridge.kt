package app.firebase.util

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.google.android.gms.common.internal.d0_2
import com.google.android.gms.internal.firebase_auth_api.zzahr
import kotlin.jvm.internal.d_2
import r.g_2
import r2.e0_2
import r2.e_2
import r2.z_2
import s1.b_2
import java.io.Closeable
import java.util.Collections
import java.util.UUID

/**
 * Every element must be an m2.n_2, or the cast throws ClassCastException. An empty list gives an
 * empty result.
 */
fun toEventBundles(events: ArrayList<*>): ArrayList<Bundle> {
    val eventBundles = ArrayList<Bundle>()
    for (item in events) {
        val event = item as m2.n_2
        val eventBundle = Bundle()
        eventBundle.putInt("event_type", event.a)
        eventBundle.putLong("event_timestamp", event.b)
        eventBundles.add(eventBundle)
    }
    return eventBundles
}

/**
 * A non-null transform takes precedence over all type checks, so even null is passed to it.
 */
fun StringBuilder.appendValue(s: Any?, l: ((Any?) -> CharSequence)?) {
    if (l != null) {
        this.append(l(s))
        return
    }
    if (s == null || s is CharSequence) {
        // A null value goes through the CharSequence overload, which appends the text "null".
        this.append(s as CharSequence?)
        return
    }
    if (s is Char) {
        this.append(s)
        return
    }
    this.append(s.toString())
}

fun StringBuilder.appendObjectIdentity(a: Any?) {
    if (a == null) {
        this.append("null")
        return
    }

    var typeName = a.javaClass.simpleName
    // Anonymous and some synthetic classes have an empty simple name. For these, the binary name
    // is cut after its last dot, so "a.b.Outer$1" becomes "Outer$1". A name with no dot is kept
    // whole.
    if(typeName.length <= 0) {
        typeName = a.javaClass.name
        val lastDotIndex = typeName.lastIndexOf('.')
        if(lastDotIndex > 0) {
            typeName = typeName.substring(lastDotIndex + 1)
        }
    }
    this.append(typeName)
    this.append('{')
    this.append(Integer.toHexString(System.identityHashCode(a)))
}

fun Closeable?.closeSuppressed(e: Throwable?) {
    if (this == null) return
    // With no pending exception, a failure from close propagates. Otherwise it is attached as
    // suppressed, so the original exception stays the primary one.
    if (e == null) this.close()
    else try {
        this.close()
    } catch (closeException: Throwable) {
        e.addSuppressed(closeException)
    }
}

fun Any?.logDebug(tag: String, format: String) {
    val fullTag = "TRuntime.$tag"
    if(Log.isLoggable(fullTag, Log.DEBUG)) {
        // The receiver is the only format argument, so the format should contain at most one
        // specifier.
        Log.d(fullTag, String.format(format, this))
    }
}

fun unmarshalParcelable(bytes: ByteArray, creator: Parcelable.Creator<*>): b_2 {
    d0_2.g(creator)
    with(Parcel.obtain()) {
        unmarshall(bytes, 0, bytes.size)
        // unmarshall leaves the position at the end of the data, so it must be reset before the
        // creator reads.
        setDataPosition(0)
        val value = creator.createFromParcel(this) as b_2
        recycle()
        return value
    }
}

fun Exception?.logError(tag: String, message: String) {
    val fullTag = "TRuntime.$tag"
    if (Log.isLoggable(fullTag, Log.ERROR)) {
        Log.e(fullTag, message, this)
    }
}

fun <T : Enum<*>> enumEntries(entries: Array<T>): e4.b_2 =
    e4.b_2(entries)


fun BluetoothDevice.createBluetoothDeviceInfo(t: Int): q.f_2 {
    var name: String? = null
    var address: String? = null
    try {
        name = this.name
        address = this.address
    } catch (e: SecurityException) {
        e.printStackTrace()
    }
    // Either value may still be null if the read was denied or returned nothing.
    if(name == null) name = "Bluetooth Device"
    if (address == null) {
        // A random UUID replaces an unreadable address, so the same device gets a different value
        // on each call.
        address = UUID.randomUUID().toString()
        // only the last four characters are logged
        Log.i("BluetoothApi28PlusImpl", "setting mac_address[[**:**:**:**:${address.takeLast(4)}]]")
    }

    val endpoint = q.f_2(name, 2, g_2.b(t, 2, name))
    endpoint.d = address
    return endpoint
}


fun l4.c_2<*>.getBoxedJavaClass(): Class<*> =
    (this as d_2).a().let { clazz ->
        if (!clazz.isPrimitive) clazz else when (clazz.name) {
            "boolean" -> java.lang.Boolean::class.java
            "char" -> Character::class.java
            "byte" -> java.lang.Byte::class.java
            "short" -> Short::class.javaObjectType
            "int" -> Integer::class.java
            "float" -> java.lang.Float::class.java
            "long" -> java.lang.Long::class.java
            "double" -> java.lang.Double::class.java
            "void" -> Void::class.java
            else -> clazz
        }
    }

fun Context.getMessagingPrefs(): SharedPreferences {
    // applicationContext can be null on a context that is not fully set up. Mode 0 is
    // MODE_PRIVATE.
    val context = this.applicationContext ?: this
    return context.getSharedPreferences("com.google.firebase.messaging", 0)
}



@Suppress("UNCHECKED_CAST")
fun <T> b4.d_2<T>.getIntercepted(): b4.d_2<T> {
    val continuation = this as? d4.c_2
    // If the receiver is not a d4.c_2, or intercepted() yields null, the receiver itself is
    // returned.
    return (continuation?.intercepted() as b4.d_2<T>?) ?: this
}

fun <T> lazyOf(initializer: () -> T): x3.f_2<T> = x3.f_2(initializer)


fun <T> singletonListOf(element: T): List<T> = Collections.singletonList(element)

fun startThread(name: String?, block: () -> Unit, mask: Int) {
    var threadName = name
    // bit 8 marks the name as not given
    if ((mask and 8) != 0) {
        threadName = null
    }
    val thread = a4.a_2(block)
    if (threadName != null) {
        thread.name = threadName
    }
    thread.start()
}

fun r2.c_2.toFirebaseCredential(tenantId: String?): zzahr =
    when (this) {
        is r2.o_2 -> zzahr(this.a, this.b, "google.com", null, null, null, tenantId, null, null)
        is e_2 -> zzahr(null, this.a, "facebook.com", null, null, null, tenantId, null, null)
        is z_2 -> zzahr(null, this.a, "twitter.com", null, this.b, null, tenantId, null, null)
        is r2.n_2 -> zzahr(null, this.a, "github.com", null, null, null, tenantId, null, null)
        is r2.w_2 -> zzahr(null, null, "playgames.google.com", null, null, this.a, tenantId, null, null)
        is e0_2 -> this.d ?: zzahr(this.b, this.c, this.a, null, this.f, null, tenantId, this.e, this.h)
        else -> throw IllegalArgumentException("Unsupported credential type.")
    }
