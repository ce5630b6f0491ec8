package com.bytedance.sdk.openadsdk.api.reward

import android.app.Activity
import android.os.Handler
import android.os.Looper

/*
 * Stand-in for the Pangle SDK's rewarded ad (the SDK is not served here). It answers on the main
 * looper: a load for a non-empty placement gives an ad, an empty one fails; show plays a whole
 * ad: shown, reward, dismissed.
 */

class PAGRewardedRequest

interface PAGRewardedAdLoadListener {
    fun onError(code: Int, message: String?)
    fun onAdLoaded(ad: PAGRewardedAd)
}

interface PAGRewardedAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
    fun onUserEarnedReward()
}

class PAGRewardedAd private constructor() {
    private var listener: PAGRewardedAdInteractionListener? = null

    fun setAdInteractionListener(listener: PAGRewardedAdInteractionListener) {
        this.listener = listener
    }

    fun show(activity: Activity) {
        // Here the reward is always given and the ad is dismissed at once; Pangle's waits for the
        // viewer and may withhold the reward.
        Handler(Looper.getMainLooper()).post {
            listener?.run {
                onAdShowed()
                onUserEarnedReward()
                onAdDismissed()
            }
        }
    }

    companion object {
        fun loadAd(placementId: String, request: PAGRewardedRequest, listener: PAGRewardedAdLoadListener) {
            Handler(Looper.getMainLooper()).post {
                if (placementId.isEmpty()) listener.onError(40018, "placement id is empty")
                else listener.onAdLoaded(PAGRewardedAd())
            }
        }
    }
}
