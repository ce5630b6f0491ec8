package com.bytedance.sdk.openadsdk.api.interstitial

import android.app.Activity
import android.os.Handler
import android.os.Looper

/*
 * Stand-in for the Pangle SDK's interstitial ad (the SDK is not served here). It answers on the
 * main looper: a load for a non-empty placement gives an ad, an empty one fails; show plays a
 * whole ad: shown, dismissed.
 */

class PAGInterstitialRequest

interface PAGInterstitialAdLoadListener {
    fun onError(code: Int, message: String?)
    fun onAdLoaded(ad: PAGInterstitialAd)
}

interface PAGInterstitialAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
}

class PAGInterstitialAd private constructor() {
    private var listener: PAGInterstitialAdInteractionListener? = null

    fun setAdInteractionListener(listener: PAGInterstitialAdInteractionListener) {
        this.listener = listener
    }

    fun show(activity: Activity) {
        // Pangle's ad stays up until the user closes it; here dismissal follows the show at once
        // and no click is reported.
        Handler(Looper.getMainLooper()).post {
            listener?.run {
                onAdShowed()
                onAdDismissed()
            }
        }
    }

    companion object {
        fun loadAd(placementId: String, request: PAGInterstitialRequest, listener: PAGInterstitialAdLoadListener) {
            Handler(Looper.getMainLooper()).post {
                if (placementId.isEmpty()) listener.onError(40018, "placement id is empty")
                else listener.onAdLoaded(PAGInterstitialAd())
            }
        }
    }
}
