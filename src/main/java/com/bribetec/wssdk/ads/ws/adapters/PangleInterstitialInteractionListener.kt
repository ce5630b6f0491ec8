/*
 * Forwards Pangle interstitial show, click and dismiss to InternalAdsListener for one AdInfo, and
 * drops the adapter's readiness when the ad goes away.
 */
package com.bribetec.wssdk.ads.ws.adapters

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener

/**
 * Pangle interstitial show callbacks; the adapter's ready flag is cleared when the ad is dismissed.
 */
class PangleInterstitialInteractionListener(
    private val listener: InternalAdsListener,
    private val adInfo: AdInfo,
    private val adapter: PangleAdapter
) : PAGInterstitialAdInteractionListener {

    override fun onAdShowed() {
        listener.onAdShown(adInfo)
    }

    override fun onAdClicked() {
        listener.onAdClicked(adInfo)
    }

    override fun onAdDismissed() {
        // The flag is cleared before onAdClosed, so code that reads isInterstitialReady from the
        // close callback already sees false. The adapter test expects isAdReady to be false after
        // a show.
        adapter.isInterstitialReady = false
        listener.onAdClosed(adInfo)
    }
}
