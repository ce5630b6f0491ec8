/*
 * Hands the application to AppManager before any activity starts, so the lifecycle callbacks see
 * the first activity being created.
 */
package com.bribetec.wssdk.base

import android.app.Application

/**
 * The game's application (named in the manifest): hands itself to the SDK at start.
 */
class WSApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppManager.init(this)
    }
}
