package com.bytedance.sdk.openadsdk.api.init

import android.content.Context
import android.os.Handler
import android.os.Looper

/*
 * Stand-in for the Pangle SDK's start (the SDK is not served here): init answers on the main
 * looper, success for a non-empty app id, failure for an empty one.
 */

class PAGConfig private constructor(val appId: String) {
    class Builder {
        private var appId = ""

        fun appId(appId: String) = apply { this.appId = appId }

        fun build() = PAGConfig(appId)
    }
}

object PAGSdk {
    interface PAGInitCallback {
        fun success()
        fun fail(code: Int, msg: String)
    }

    private var initSuccess = false

    fun isInitSuccess() = initSuccess

    /**
     * Unlike Pangle's, this init ignores context and fails only when the app id is empty.
     */
    fun init(context: Context, config: PAGConfig, callback: PAGInitCallback) {
        Handler(Looper.getMainLooper()).post {
            initSuccess = config.appId.isNotEmpty()
            if (initSuccess) callback.success() else callback.fail(4000, "app id is empty")
        }
    }
}
