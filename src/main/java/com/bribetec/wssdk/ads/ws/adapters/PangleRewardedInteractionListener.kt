/*
 * Forwards Pangle rewarded callbacks for one AdInfo. The reward comes from onUserEarnedReward on
 * its own, independent of the dismissal.
 */
package com.bribetec.wssdk.ads.ws.adapters

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener

/**
 * Pangle rewarded show callbacks; the adapter's ready flag is cleared when the ad is dismissed.
 */
class PangleRewardedInteractionListener(
    private val listener: InternalAdsListener,
    private val adInfo: AdInfo,
    private val adapter: PangleAdapter
) : PAGRewardedAdInteractionListener {

    override fun onAdShowed() {
        listener.onAdShown(adInfo)
    }

    override fun onAdClicked() {
        listener.onAdClicked(adInfo)
    }

    override fun onUserEarnedReward() {
        listener.onUserRewarded(adInfo)
    }

    override fun onAdDismissed() {
        // The flag is cleared before onAdClosed, so a game checking readiness from its close
        // callback already sees false and must load again.
        adapter.isRewardedReady = false
        listener.onAdClosed(adInfo)
    }
}
