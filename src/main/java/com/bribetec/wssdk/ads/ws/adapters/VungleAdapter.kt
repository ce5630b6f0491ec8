/*
 * Adapts the Vungle SDK to IWSAdsAdapter for rewarded, interstitial and banner ads, turning SDK
 * callbacks into InternalAdsListener calls on the AdInfo of the matching load. Rewarded and
 * interstitial loads each create a new ad object for adInfo.networkPlacement, using an empty
 * string when it is absent, then store it and load it; show plays the stored object. Readiness is
 * tracked in flags set by listener callbacks rather than asked of the SDK. The banner view is kept
 * across loads and released only by destroyBannerAd, which clears it so the next load creates a
 * new view.
 */
package com.bribetec.wssdk.ads.ws.adapters

import android.app.Activity
import android.view.View
import com.vungle.ads.AdConfig
import com.vungle.ads.BannerAdListener
import com.vungle.ads.BaseAd
import com.vungle.ads.InitializationListener
import com.vungle.ads.InterstitialAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleBannerView
import com.vungle.ads.VungleError
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter
import com.bribetec.wssdk.base.AppManager

/**
 * Vungle 适配器
 * 实现 Rewarded 和 Interstitial, 以及 Banner
 */
class VungleAdapter : IWSAdsAdapter {

    private var rewardAd: RewardedAd? = null
    private var interstitialAd: InterstitialAd? = null

    private var isRewardedReady: Boolean = false
    /**
     * Declared internal, so it can be changed from outside this class. Interstitial callbacks go
     * to VungleInterstitialListener, which is handed this adapter, while rewarded callbacks are
     * handled inline here and keep their flag private.
     */
    internal var isInterstitialReady: Boolean = false

    private var bannerView: VungleBannerView? = null
    private var isBannerReady: Boolean = false

    override fun initialize(appId: String, listener: IAdapterInitListener) {
        // On success the listener gets ADAPTER_INIT_TYPE_NETWORK; on error it gets the SDK's code
        // and message.
        VungleAds.init(AppManager.application, appId, object : InitializationListener {
            override fun onSuccess() {
                listener.onSuccess(IWSAdsAdapter.ADAPTER_INIT_TYPE_NETWORK)
            }

            override fun onError(error: VungleError) {
                listener.onFailure(error.code, error.errorMessage)
            }
        })
    }

    override fun isInitialized(): Boolean {
        return VungleAds.isInitialized()
    }

    // ==================== Rewarded ====================

    override fun isRewardedAdReady(): Boolean {
        return isRewardedReady
    }

    override fun loadRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // A missing placement becomes an empty string instead of skipping the load.
        val rewarded = RewardedAd(activity, adInfo.networkPlacement ?: "", AdConfig())
        rewarded.setAdListener(object : RewardedAdListener {
            override fun onAdLoaded(baseAd: BaseAd) {
                isRewardedReady = true
                listener.onAdLoaded(adInfo)
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, error: VungleError) {
                isRewardedReady = false
                adInfo.errorCode = error.code
                adInfo.errorMessage = error.errorMessage
                listener.onAdLoadFailed(adInfo)
            }

            // A play failure is reported as a show failure and leaves isRewardedReady unchanged.
            override fun onAdFailedToPlay(baseAd: BaseAd, error: VungleError) {
                adInfo.errorCode = error.code
                adInfo.errorMessage = error.errorMessage
                listener.onAdShowFailed(adInfo)
            }

            override fun onAdStart(baseAd: BaseAd) {

            }

            // The shown event is sent on impression, not on onAdStart, which is left empty.
            override fun onAdImpression(baseAd: BaseAd) {
                listener.onAdShown(adInfo)
            }

            override fun onAdClicked(baseAd: BaseAd) {
                listener.onAdClicked(adInfo)
            }

            override fun onAdLeftApplication(baseAd: BaseAd) {

            }

            override fun onAdRewarded(baseAd: BaseAd) {
                listener.onUserRewarded(adInfo)
            }

            // Ending the ad clears readiness and reports the close; the reward itself arrives
            // separately through onAdRewarded.
            override fun onAdEnd(baseAd: BaseAd) {
                isRewardedReady = false
                listener.onAdClosed(adInfo)
            }

        })
        // The new ad object is stored before load() starts, so showRewardedAd always targets the
        // latest request.
        this.rewardAd = rewarded
        rewarded.load()
    }

    override fun showRewardedAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener) {
        // Rewarded play takes the activity, whereas interstitial play below is called without one.
        rewardAd?.play(activity)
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
        val interstitial = InterstitialAd(activity, adInfo.networkPlacement ?: "", AdConfig())
        // Unlike the rewarded path, the callbacks are handled by VungleInterstitialListener, which
        // receives the listener, adInfo and this adapter.
        interstitial.setAdListener(VungleInterstitialListener(listener, adInfo, this))
        this.interstitialAd = interstitial
        interstitial.load()
    }

    override fun showInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        interstitialAd?.play()
    }

    // ==================== Banner ====================

    override fun isBannerAdReady(): Boolean {
        return isBannerReady
    }

    /**
     * The banner view is made on the first load and reloaded in place after that, so a shown
     * banner refreshes where it stands.
     */
    override fun loadBannerAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ): View {
        // The listener is replaced on every load, so callbacks from a reused view report against
        // the latest adInfo and listener.
        val banner = bannerView ?: VungleBannerView(activity, adInfo.networkPlacement ?: "")
        banner.setAdListener(object : BannerAdListener {
            override fun onAdLoaded(baseAd: BaseAd) {
                isBannerReady = true
                listener.onAdLoaded(adInfo)
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, error: VungleError) {
                isBannerReady = false
                adInfo.errorCode = error.code
                adInfo.errorMessage = error.errorMessage
                listener.onAdLoadFailed(adInfo)
            }
        })
        bannerView = banner
        banner.load()
        // Reloads return the same view instance, which the caller may already have attached.
        return banner
    }

    override fun destroyBannerAd() {
        // The view is finished and the field cleared, so the next loadBannerAd builds a new view
        // and the flag starts false again.
        bannerView?.finishAd()
        bannerView = null
        isBannerReady = false
    }
}
