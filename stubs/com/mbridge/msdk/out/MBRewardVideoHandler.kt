package com.mbridge.msdk.out

import android.content.Context
import android.os.Handler
import android.os.Looper

/*
 * Stand-in for the Mintegral SDK's video ads (the SDK is not served here). It answers on the main
 * looper: a load for a non-empty unit id succeeds, an empty one fails; show plays a whole ad:
 * shown, video complete, end card, closed after a completed view.
 */

class MBridgeIds(val placementId: String, val unitId: String)

class RewardInfo(val isCompleteView: Boolean)

interface VideoListener {
    fun onLoadSuccess(ids: MBridgeIds) {}
    fun onVideoLoadSuccess(ids: MBridgeIds) {}
    fun onVideoLoadFail(ids: MBridgeIds, msg: String) {}
    fun onAdShow(ids: MBridgeIds) {}
    fun onShowFail(ids: MBridgeIds, msg: String) {}
    fun onVideoAdClicked(ids: MBridgeIds) {}
    fun onVideoComplete(ids: MBridgeIds) {}
    fun onEndcardShow(ids: MBridgeIds) {}
    fun onAdClose(ids: MBridgeIds, rewardInfo: RewardInfo) {}
}

interface RewardVideoListener : VideoListener

open class MBVideoHandler(placementId: String, unitId: String?) {
    private val ids = MBridgeIds(placementId, unitId ?: "")
    protected var listener: VideoListener? = null
    private var ready = false

    fun isReady() = ready

    fun load() {
        Handler(Looper.getMainLooper()).post {
            ready = ids.unitId.isNotEmpty()
            if (ready) {
                listener?.onLoadSuccess(ids)
                listener?.onVideoLoadSuccess(ids)
            } else {
                listener?.onVideoLoadFail(ids, "unit id is empty")
            }
        }
    }

    fun show() {
        Handler(Looper.getMainLooper()).post {
            val listener = listener ?: return@post
            if (!ready) return@post listener.onShowFail(ids, "no ad loaded")
            ready = false
            // Mintegral closes the ad only when the user does and reports in RewardInfo whether
            // the view was complete; here every show runs through at once as a complete view.
            listener.onAdShow(ids)
            listener.onVideoComplete(ids)
            listener.onEndcardShow(ids)
            listener.onAdClose(ids, RewardInfo(true))
        }
    }
}

class MBRewardVideoHandler(context: Context, placementId: String, unitId: String?) :
    MBVideoHandler(placementId, unitId) {
    fun setRewardVideoListener(listener: RewardVideoListener) {
        this.listener = listener
    }
}
