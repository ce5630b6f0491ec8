/*
 * Helpers for the tests: start the game activity with a clean bridge, run the main looper, change
 * settings, and record listener calls as strings.
 */
package com.sdk

import analytics.Analytics
import android.app.Activity
import android.os.Looper
import com.bribetec.wssdk.ads.AdInfo
import com.unity3d.player.UnityPlayerActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** The game as Unity starts it, with the bridge's state of a fresh process. */
fun startGame(): Activity {
    // Resets every static boolean field of WSSdkManager through reflection, so flags set by an
    // earlier test don't carry over; fields of other types keep their values.
    for (field in WSSdkManager::class.java.declaredFields.filter { it.type == Boolean::class.javaPrimitiveType }) {
        field.isAccessible = true
        field.setBoolean(null, false)
    }
    UnityPlayerActivity.messages.clear()
    Analytics.events.clear()
    val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
    // The activity is registered after setup, so the bridge works with this activity.
    WSSdkManager.setActivity(activity)
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Changes one of the SDK's settings (the manifest's meta-data) for this test. */
fun setting(key: String, value: String) {
    val app = RuntimeEnvironment.getApplication()
    // Writes straight into the shadow package info's meta-data, which ConfigManager reads on its
    // next call.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString(key, value)
}

/** A listener of type T that writes each call into events, as "method tuId" (plus code and message of an AdInfo). */
inline fun <reified T> recorder(events: MutableList<String>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        val arg = args?.firstOrNull()
        // An AdInfo argument adds its code and message, as in "onAdLoadFailed tu_game_r -1 unit id
        // is empty". Any other call adds its first argument, or "null" when there is none.
        events += method.name + if (arg is AdInfo) " ${arg.tuId} ${arg.errorCode} ${arg.errorMessage}" else " $arg"
        // Returning null suits these listeners, whose methods all return Unit.
        null
    } as T
