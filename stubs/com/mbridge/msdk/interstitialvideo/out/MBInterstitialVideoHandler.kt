package com.mbridge.msdk.interstitialvideo.out

import android.content.Context
import com.mbridge.msdk.out.MBVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.VideoListener

/*
 * Stand-in for the Mintegral SDK's interstitial video (the SDK is not served here); it plays
 * like the reward video of com.mbridge.msdk.out.
 */

interface InterstitialVideoListener : VideoListener {
    fun onAdCloseWithIVReward(ids: MBridgeIds, reward: RewardInfo) {}
}

/**
 * Context is ignored here; Mintegral's handler needs it to play ads.
 */
class MBInterstitialVideoHandler(context: Context, placementId: String, unitId: String?) :
    MBVideoHandler(placementId, unitId) {
    fun setInterstitialVideoListener(listener: InterstitialVideoListener) {
        this.listener = listener
    }
}
