/*
 * Defines what ws calls on each network: initialize once with an app id, then load and show
 * rewarded and interstitial ads. Each of those calls takes the request's AdInfo, the current
 * activity and the listener that receives the results. The ready checks tell ws whether a loaded
 * ad can be shown. Banner members have defaults, so only networks with banners override them.
 */
package com.bribetec.wssdk.ads.ws

import android.app.Activity
import android.view.View
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener

/**
 * One ad network, as the ws mediation uses it.
 */
interface IWSAdsAdapter {

    fun initialize(appId: String, listener: IAdapterInitListener)

    fun isInitialized(): Boolean

    fun isRewardedAdReady(): Boolean

    fun loadRewardedAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener)

    fun showRewardedAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener)

    fun isInterstitialAdReady(): Boolean

    fun loadInterstitialAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener)

    fun showInterstitialAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener)

    // ==================== Banner ====================
    // A network without banners keeps these: every load fails.

    fun isBannerAdReady(): Boolean = false

    /**
     * Loads into the network's banner view and returns it; ws shows it in the activity.
     */
    fun loadBannerAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener): View? {
        // The code and message reach ws's log through the AdInfo. The failure is reported
        // synchronously, before null is returned.
        adInfo.errorCode = -1
        adInfo.errorMessage = "banner not supported"
        listener.onAdLoadFailed(adInfo)
        return null
    }

    fun destroyBannerAd() {}

    companion object {
        const val ADAPTER_INIT_TYPE_NETWORK = 1
    }
}
