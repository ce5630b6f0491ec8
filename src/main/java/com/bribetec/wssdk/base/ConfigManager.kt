/*
 * Reads the manifest meta-data on every call, with no caching, so values changed while running (as
 * the tests' setting helper does) are seen at once.
 */
package com.bribetec.wssdk.base

import android.content.pm.PackageManager

/**
 * The SDK's settings: the <meta-data> of the application in the manifest.
 */
object ConfigManager {
    fun getString(key: String): String? {
        // Requires AppManager.init to have run. A missing key, or no meta-data at all, gives null.
        val app = AppManager.application
        // Numeric values come back as numbers, hence toString().
        return app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString()
    }
}
