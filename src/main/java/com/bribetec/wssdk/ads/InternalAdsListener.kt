/*
 * Adapters pass back the AdInfo they were given, setting errorCode and errorMessage before a
 * failure call. ws logs those values and forwards only the tuId.
 */
package com.bribetec.wssdk.ads

/**
 * Callbacks from the network adapters to ws, each with the AdInfo of the request.
 */
interface InternalAdsListener {
    fun onAdLoaded(adInfo: AdInfo)
    fun onAdLoadFailed(adInfo: AdInfo)
    fun onAdShown(adInfo: AdInfo)
    fun onAdShowFailed(adInfo: AdInfo)
    fun onAdClosed(adInfo: AdInfo)
    fun onAdClicked(adInfo: AdInfo)
    fun onUserRewarded(adInfo: AdInfo)
}
