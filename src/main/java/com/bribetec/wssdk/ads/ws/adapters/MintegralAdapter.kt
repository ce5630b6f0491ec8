/*
 * Wraps Mintegral's reward-video and interstitial-video handlers behind the IWSAdsAdapter
 * contract, turning handler callbacks into InternalAdsListener calls that carry the AdInfo given
 * to the load. Each load builds a new handler for adInfo.networkPlacement and replaces the stored
 * one, so a later show plays whatever the latest load produced. Rewarded readiness is asked of the
 * handler itself, while interstitial readiness lives in a flag that the listener updates. A load
 * must come before a show, because show on a handler that is still null does nothing.
 */
package com.bribetec.wssdk.ads.ws.adapters

import android.app.Activity
import com.mbridge.msdk.interstitialvideo.out.InterstitialVideoListener
import com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter

/**
 * Mintegral 适配器
 * 实现 Rewarded 和 Interstitial
 */
class MintegralAdapter : IWSAdsAdapter {

    /**
     * Null until the first loadRewardedAd and replaced on every load after that, so show and
     * readiness checks made before any load fall back to a no-op and false.
     */
    private var rewardHandler: MBRewardVideoHandler? = null
    private var interstitialHandler: MBInterstitialVideoHandler? = null

    /**
     * Interstitial readiness is tracked here rather than asked of the handler: set on
     * onVideoLoadSuccess and cleared on onVideoLoadFail and onAdClose.
     */
    private var isInterstitialReady: Boolean = false

    /**
     * Does no setup and never calls the listener back; isInitialized reports true either way.
     */
    override fun initialize(appId: String, listener: IAdapterInitListener) {
    }

    override fun isInitialized(): Boolean {
        return true
    }

    // ==================== Rewarded ====================

    override fun isRewardedAdReady(): Boolean {
        // With no handler yet, meaning no load has happened, this yields false.
        return rewardHandler?.isReady() ?: false
    }

    override fun loadRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // A fresh handler on every load; the adapter keeps no reference to the previous one or to
        // its listener.
        rewardHandler = MBRewardVideoHandler(
            activity,
            "",
            adInfo.networkPlacement
        )
        // The listener is attached before load() so that the load's callbacks reach it.
        rewardHandler!!.setRewardVideoListener(MintegralRewardListener(listener, adInfo))
        rewardHandler!!.load()
    }

    override fun showRewardedAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener) {
        rewardHandler?.show()
    }

    // ==================== Interstitial ====================

    override fun isInterstitialAdReady(): Boolean {
        return isInterstitialReady
    }

    override fun loadInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        interstitialHandler = MBInterstitialVideoHandler(
            activity,
            "",
            adInfo.networkPlacement
        )
        // The anonymous listener captures this call's adInfo and listener, so every callback from
        // this handler reports against this request.
        interstitialHandler!!.setInterstitialVideoListener(object : InterstitialVideoListener {
            override fun onLoadSuccess(ids: MBridgeIds) {}

            override fun onVideoLoadFail(ids: MBridgeIds, msg: String) {
                isInterstitialReady = false
                // The failure callbacks give only a message, so errorCode is set to -1.
                adInfo.errorCode = -1
                adInfo.errorMessage = msg
                listener.onAdLoadFailed(adInfo)
            }

            override fun onVideoLoadSuccess(ids: MBridgeIds) {
                isInterstitialReady = true
                listener.onAdLoaded(adInfo)
            }

            override fun onAdShow(ids: MBridgeIds) {
                listener.onAdShown(adInfo)
            }

            // Clearing the flag on close means a second show with no fresh load is not reported as
            // ready.
            override fun onAdClose(ids: MBridgeIds, rewardInfo: RewardInfo) {
                isInterstitialReady = false
                listener.onAdClosed(adInfo)
            }

            override fun onVideoComplete(ids: MBridgeIds) {
                // Interstitial Video Complete: the end card follows; onAdClose reports the close.
            }

            override fun onEndcardShow(ids: MBridgeIds) {}

            // A show failure leaves isInterstitialReady unchanged, so the ad still counts as ready
            // afterwards.
            override fun onShowFail(ids: MBridgeIds, msg: String) {
                adInfo.errorCode = -1
                adInfo.errorMessage = msg
                listener.onAdShowFailed(adInfo)
            }

            override fun onVideoAdClicked(ids: MBridgeIds) {
                listener.onAdClicked(adInfo)
            }

            override fun onAdCloseWithIVReward(ids: MBridgeIds, reward: RewardInfo) {
                // ignore
            }
        })
        interstitialHandler!!.load()
    }

    override fun showInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // If nothing has been loaded yet the handler is null and the call does nothing.
        interstitialHandler?.show()
    }
}
