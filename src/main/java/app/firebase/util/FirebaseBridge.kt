/*
 * Holds standalone helpers: StringBuilder appenders, a close that records close errors as
 * suppressed exceptions, debug and error logging under a "TRuntime."-prefixed tag that checks
 * Log.isLoggable first, Parcel unmarshalling into a SafeParcelable, boxing of primitive classes,
 * access to Firebase messaging preferences, and small wrappers for lazy, singleton lists and
 * thread start. None of the functions share state.
 */
package app.firebase.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import java.io.Closeable
import java.util.Collections

/**
 * Precedence is: a given transform lambda, then null or a CharSequence as is, then a Char as a
 * character rather than a number, and finally toString for anything else.
 */
fun StringBuilder.appendValue(s: Any?, l: ((Any?) -> CharSequence)?) {
    if (l != null) {
        this.append(l(s))
        return
    }
    if (s == null || s is CharSequence) {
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
    // simpleName is empty for anonymous classes, so the name after the last dot is used instead;
    // for example "a.b.Outer$1" becomes "Outer$1".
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
    // With no pending exception, a close failure propagates. Otherwise it is attached to e, so the
    // first exception stays the one reported.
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
        // The receiver is the only format argument, and formatting is skipped entirely when debug
        // logging is off for the tag.
        Log.d(fullTag, String.format(format, this))
    }
}

fun unmarshalParcelable(bytes: ByteArray, creator: Parcelable.Creator<*>): SafeParcelable {
    Preconditions.checkNotNull(creator)
    with(Parcel.obtain()) {
        unmarshall(bytes, 0, bytes.size)
        // unmarshall leaves the read position at the end of the data, so it is reset to 0 before
        // the creator reads.
        setDataPosition(0)
        val value = creator.createFromParcel(this) as SafeParcelable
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

fun ClassBasedDeclarationContainer.getBoxedJavaClass(): Class<*> =
    jClass.let { clazz ->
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
    // applicationContext can be null, for example in a context that is not fully set up, so the
    // receiver itself is used then. Mode 0 is MODE_PRIVATE.
    val context = this.applicationContext ?: this
    return context.getSharedPreferences("com.google.firebase.messaging", 0)
}



fun <T> lazyOf(initializer: () -> T): Lazy<T> = lazy(initializer)


fun <T> singletonListOf(element: T): List<T> = Collections.singletonList(element)

fun startThread(name: String?, block: () -> Unit, mask: Int) {
    var threadName = name
    // bit 8 marks the name as not given
    if ((mask and 8) != 0) {
        threadName = null
    }
    val thread = Thread(block)
    if (threadName != null) {
        thread.name = threadName
    }
    thread.start()
}
