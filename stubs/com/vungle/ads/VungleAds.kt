package com.vungle.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

/*
 * Stand-in for the Vungle SDK (it is not served here). It answers on the main looper: init
 * succeeds for a non-empty app id and fails for an empty one; a load for a non-empty placement
 * succeeds, an empty one fails; play runs a whole ad: start, impression, reward for rewarded ads,
 * end. Its banner view loads the same way.
 */

private fun post(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

class VungleError(val code: Int, val errorMessage: String)

class AdConfig

interface InitializationListener {
    fun onSuccess()
    fun onError(error: VungleError)
}

object VungleAds {
    private var initialized = false

    fun isInitialized() = initialized

    fun init(context: Context, appId: String, listener: InitializationListener) = post {
        initialized = appId.isNotEmpty()
        if (initialized) listener.onSuccess() else listener.onError(VungleError(2, "app id is empty"))
    }
}

interface BaseAdListener {
    fun onAdLoaded(baseAd: BaseAd) {}
    fun onAdFailedToLoad(baseAd: BaseAd, error: VungleError) {}
    fun onAdFailedToPlay(baseAd: BaseAd, error: VungleError) {}
    fun onAdStart(baseAd: BaseAd) {}
    fun onAdImpression(baseAd: BaseAd) {}
    fun onAdClicked(baseAd: BaseAd) {}
    fun onAdLeftApplication(baseAd: BaseAd) {}
    fun onAdEnd(baseAd: BaseAd) {}
}

interface RewardedAdListener : BaseAdListener {
    fun onAdRewarded(baseAd: BaseAd) {}
}

interface InterstitialAdListener : BaseAdListener

interface BannerAdListener : BaseAdListener

open class BaseAd(val placementId: String) {
    private var listener: BaseAdListener? = null
    private var loaded = false

    fun setAdListener(listener: BaseAdListener?) {
        this.listener = listener
    }

    fun load() = post {
        loaded = placementId.isNotEmpty()
        if (loaded) listener?.onAdLoaded(this)
        else listener?.onAdFailedToLoad(this, VungleError(201, "placement id is empty"))
    }

    /**
     * Vungle's play shows the ad and ends it when the user closes it; here the whole sequence runs
     * at once, with no click and the reward always given to rewarded ads.
     */
    fun play(context: Context? = null) = post {
        val listener = listener ?: return@post
        if (!loaded) return@post listener.onAdFailedToPlay(this, VungleError(210, "no ad loaded"))
        loaded = false
        listener.onAdStart(this)
        listener.onAdImpression(this)
        (listener as? RewardedAdListener)?.onAdRewarded(this)
        listener.onAdEnd(this)
    }
}

class RewardedAd(context: Context, placementId: String, adConfig: AdConfig) : BaseAd(placementId)

class InterstitialAd(context: Context, placementId: String, adConfig: AdConfig) : BaseAd(placementId)

/**
 * Unlike Vungle's, this banner view never draws an ad: nothing is added to it.
 */
class VungleBannerView(context: Context, placementId: String) : FrameLayout(context) {
    private val ad = BaseAd(placementId)

    fun setAdListener(listener: BannerAdListener) = ad.setAdListener(listener)

    fun load() = ad.load()

    /** Ends the banner: no more callbacks reach its listener. */
    fun finishAd() = ad.setAdListener(null)
}
