/*
 * Tracks which activity ads are loaded and shown in. init registers the lifecycle callbacks;
 * created and resumed activities become current, and the current one is dropped when it is
 * destroyed. activity is null before the first activity and after the current one is destroyed,
 * and ws treats null as a load failure and a silent no-op for show.
 */
package com.bribetec.wssdk.base

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The application, and the activity in front, which the SDK loads and shows ads with.
 */
object AppManager : Application.ActivityLifecycleCallbacks {

    /**
     * Set only by init. Reading it earlier throws UninitializedPropertyAccessException, which
     * ConfigManager.getString would hit.
     */
    lateinit var application: Application
        private set

    var activity: Activity? = null
        private set

    fun init(app: Application) {
        application = app
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        this.activity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        this.activity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The identity check matters when a new activity resumes before the old one is destroyed:
        // the old one's destroy must not clear the new reference.
        if (this.activity === activity) this.activity = null
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
