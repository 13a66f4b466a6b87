package com.elvevex.myhomephone

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): the hub replacement on a loopback port, and the launcher activity
 * under Robolectric pointed at it; prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun start() {
        val hub = TestHub(System.getProperty("hub.adminPassword") ?: "admin")
        println("hub replacement at ${hub.url} (admin password: ${hub.adminPassword})")
        val activity = Robolectric.buildActivity(EnrollActivity::class.java).setup().get()
        println("EnrollActivity shows:")
        show(activity.window.decorView, "  ")
        hub.stop()
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("$indent${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
    }
}
