/*
 * Maps Vungle's interstitial callbacks to InternalAdsListener and keeps the adapter's
 * isInterstitialReady flag in step. The flag is true only between a successful load and either a
 * load failure or the end of the ad. ws reports the impression, not the start of play, as shown. A
 * play failure reports the error but leaves the flag untouched.
 */
package com.bribetec.wssdk.ads.ws.adapters

import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleError
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener

/**
 * Vungle interstitial callbacks, reported against the request that loaded the ad. Like the
 * rewarded listener, readiness is set on load and cleared on load failure and when the ad ends.
 */
class VungleInterstitialListener(
    private val listener: InternalAdsListener,
    private val adInfo: AdInfo,
    private val adapter: VungleAdapter
) : InterstitialAdListener {

    override fun onAdLoaded(baseAd: BaseAd) {
        adapter.isInterstitialReady = true
        listener.onAdLoaded(adInfo)
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, error: VungleError) {
        adapter.isInterstitialReady = false
        // Vungle's own code and message replace the defaults, so ws logs the network's values,
        // such as the 201 the adapter test expects.
        adInfo.errorCode = error.code
        adInfo.errorMessage = error.errorMessage
        listener.onAdLoadFailed(adInfo)
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, error: VungleError) {
        adInfo.errorCode = error.code
        adInfo.errorMessage = error.errorMessage
        listener.onAdShowFailed(adInfo)
    }

    override fun onAdImpression(baseAd: BaseAd) {
        listener.onAdShown(adInfo)
    }

    override fun onAdClicked(baseAd: BaseAd) {
        listener.onAdClicked(adInfo)
    }

    /**
     * onAdEnd serves as the close: the flag drops first, then the game hears onAdClosed.
     */
    override fun onAdEnd(baseAd: BaseAd) {
        adapter.isInterstitialReady = false
        listener.onAdClosed(adInfo)
    }
}
