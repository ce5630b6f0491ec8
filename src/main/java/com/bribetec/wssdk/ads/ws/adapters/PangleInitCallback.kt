/*
 * Turns Pangle's init callback into the adapter's IAdapterInitListener answer and logs the elapsed
 * time on both outcomes. The start time must be taken before PAGSdk.init for the figure to cover
 * the whole init.
 */
package com.bribetec.wssdk.ads.ws.adapters

import android.util.Log
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter

/**
 * Reports Pangle's init result to the adapter's listener and logs the time that it took;
 * startTime is the System.nanoTime() taken before PAGSdk.init.
 */
class PangleInitCallback(
    private val startTime: Long,
    private val listener: IAdapterInitListener
) : PAGSdk.PAGInitCallback {

    override fun success() {
        Log.d(TAG, "init success in ${elapsedMillis()} ms")
        // Success is always reported as ADAPTER_INIT_TYPE_NETWORK; ws ignores the type and only
        // counts the answer.
        listener.onSuccess(IWSAdsAdapter.ADAPTER_INIT_TYPE_NETWORK)
    }

    override fun fail(code: Int, msg: String) {
        Log.e(TAG, "init failed in ${elapsedMillis()} ms: $code $msg")
        listener.onFailure(code, msg)
    }

    /**
     * Nanoseconds become whole milliseconds by integer division, so 2,500,000 ns elapsed logs as
     * 2.
     */
    private fun elapsedMillis() = (System.nanoTime() - startTime) / 1_000_000

    private companion object {
        const val TAG = "PangleAdapter"
    }
}
