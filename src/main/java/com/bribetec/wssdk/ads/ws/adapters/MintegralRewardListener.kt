/*
 * Bridges Mintegral's reward-video listener to InternalAdsListener for one request. Every callback
 * reports against the adInfo given at construction and ignores the MBridgeIds it receives, so one
 * instance belongs to one request. Failures carry only a message, which is written into that
 * AdInfo before the failure call.
 */
package com.bribetec.wssdk.ads.ws.adapters

import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener

/**
 * Mintegral reward-video callbacks, reported against the request that loaded the ad. Readiness is
 * asked of the handler, so no flag is kept here.
 */
class MintegralRewardListener(
    private val listener: InternalAdsListener,
    private val adInfo: AdInfo
) : RewardVideoListener {

    override fun onVideoLoadSuccess(ids: MBridgeIds) {
        listener.onAdLoaded(adInfo)
    }

    // errorCode is fixed at -1 because this callback carries only a message.
    override fun onVideoLoadFail(ids: MBridgeIds, msg: String) {
        // The fields must be set before the call, because ws logs them from this same AdInfo
        // inside onAdLoadFailed.
        adInfo.errorCode = -1
        adInfo.errorMessage = msg
        listener.onAdLoadFailed(adInfo)
    }

    override fun onAdShow(ids: MBridgeIds) {
        listener.onAdShown(adInfo)
    }

    override fun onShowFail(ids: MBridgeIds, msg: String) {
        // As with load failures, the message is the only detail the network gives, so the code is
        // the same -1.
        adInfo.errorCode = -1
        adInfo.errorMessage = msg
        listener.onAdShowFailed(adInfo)
    }

    override fun onVideoAdClicked(ids: MBridgeIds) {
        listener.onAdClicked(adInfo)
    }

    // The reward is given only for a completed view, before the close is reported.
    override fun onAdClose(ids: MBridgeIds, rewardInfo: RewardInfo) {
        // If isCompleteView is false, the game gets onAdClosed alone. The shown, rewarded, closed
        // order that the adapter test expects depends on the reward coming first.
        if (rewardInfo.isCompleteView) {
            listener.onUserRewarded(adInfo)
        }
        listener.onAdClosed(adInfo)
    }
}
