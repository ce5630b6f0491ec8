/*
 * Loads and shows Pangle rewarded and interstitial ads through the IWSAdsAdapter contract, but
 * only when the device's country is on an allow-list. The allow-list comes from the config key
 * ws_ads_pangle_country as a comma-separated string and falls back to a built-in set; for any
 * other country a load returns without calling the listener. A successful load stores the ad
 * object and sets a readiness flag. A show then attaches an interaction listener, which is handed
 * this adapter itself, and plays the stored ad. Initialization records a start time and passes it,
 * together with the caller's listener, to PangleInitCallback.
 */
package com.bribetec.wssdk.ads.ws.adapters

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.ws

class PangleAdapter : IWSAdsAdapter {

    private var rewardAd: PAGRewardedAd? = null
    private var interstitialAd: PAGInterstitialAd? = null

    /**
     * Declared internal rather than private, so other code in this module can read and change
     * these flags.
     */
    internal var isRewardedReady: Boolean = false
    internal var isInterstitialReady: Boolean = false

    override fun initialize(appId: String, listener: IAdapterInitListener) {
        val config = PAGConfig.Builder()
            .appId(appId)
            .build()
        // Captured just before PAGSdk.init and passed into PangleInitCallback along with the
        // listener.
        val startTime = System.nanoTime()
        PAGSdk.init(AppManager.application, config, PangleInitCallback(startTime, listener))
    }

    private fun isEnabled(): Boolean {
        // The device code is lowercased before the lookup; for example, a countryCode of "JP"
        // becomes "jp" and matches the default set.
        return getEnabledCountry().contains(ws.countryCode.lowercase())
    }

    private fun getEnabledCountry(): Set<String> {
        // A null or empty value falls back to the defaults. Any other value replaces them
        // entirely, so "jp,kr" gives exactly {"jp","kr"}.
        val countryList = ConfigManager.getString("ws_ads_pangle_country")
        if(countryList.isNullOrEmpty()) {
            return ENABLED_COUNTRY_DEFAULT
        }
        return countryList.split(",").toSet()
    }

    /**
     * Lowercase two-letter country codes, used only when the config supplies no list.
     */
    private val ENABLED_COUNTRY_DEFAULT = setOf(
        "jp",       // 日本
        "kr",       // 韩国
        "tw",       // 台湾
        "id",       // 印度尼西亚
        "th",       // 泰国
        "vn",       // 越南
        "my",       // 马来西亚
        "ph",       // 菲律宾
        "sg",       // 新加坡
        "kh",       // 柬埔寨
        "sa",       // 沙特阿拉伯
        "ae",       // 阿联酋
        "tr",       // 土耳其
        "il",       // 以色列
        "kz",       // 哈萨克斯坦
        "pk",       // 巴基斯坦
        "kw",       // 科威特
        "iq",       // 伊拉克
        "qa",       // 卡塔尔
        "jo",       // 约旦
        "om",       // 阿曼
        "bh",       // 巴林
        "lb",       // 黎巴嫩
        "by",       // 白俄罗斯
        "ca",       // 加拿大
        "mx",       // 墨西哥
        "br",       // 巴西
        "ar",       // 阿根廷
        "pe",       // 秘鲁
        "co",       // 哥伦比亚
        "cl",       // 智利
        "uy",       // 乌拉圭
        "ec",       // 厄瓜多尔
        "eg",       // 埃及
        "za",       // 南非
        "ma",       // 摩洛哥
        "au",       // 澳大利亚
        "nz"        // 新西兰
    )

    override fun isInitialized(): Boolean {
        // Delegated to the SDK, so this stays false until PAGSdk reports a successful init.
        return PAGSdk.isInitSuccess()
    }

    override fun isRewardedAdReady(): Boolean {
        return isRewardedReady
    }

    override fun isInterstitialAdReady(): Boolean {
        return isInterstitialReady
    }

    override fun loadRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // For a country outside the list, the method returns without calling the listener, so the
        // caller receives neither a loaded nor a failed event.
        if(!isEnabled()) return
        val request = PAGRewardedRequest()
        // A null placement likewise skips the request and sends no callback.
        adInfo.networkPlacement?.let { placementId ->
            PAGRewardedAd.loadAd(placementId, request, object : PAGRewardedAdLoadListener {
                override fun onError(code: Int, message: String?) {
                    isRewardedReady = false
                    adInfo.errorCode = code
                    adInfo.errorMessage = message
                    listener.onAdLoadFailed(adInfo)
                }

                override fun onAdLoaded(ad: PAGRewardedAd) {
                    // The ad is stored before the flag is set and the listener is told, so a show
                    // triggered by onAdLoaded finds it.
                    rewardAd = ad
                    isRewardedReady = true
                    listener.onAdLoaded(adInfo)
                }
            })
        }
    }

    override fun showRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // The interaction listener is attached at show time with this show's listener and adInfo.
        // If no ad has been loaded, both calls are skipped.
        rewardAd?.setAdInteractionListener(PangleRewardedInteractionListener(listener, adInfo, this))
        rewardAd?.show(activity)
    }

    override fun loadInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // Uses the same country gate and silent return as the rewarded load.
        if(!isEnabled()) return
        val request = PAGInterstitialRequest()
        adInfo.networkPlacement?.let { placementId ->
            PAGInterstitialAd.loadAd(placementId, request, object : PAGInterstitialAdLoadListener {
                override fun onError(code: Int, message: String?) {
                    isInterstitialReady = false
                    adInfo.errorCode = code
                    adInfo.errorMessage = message
                    listener.onAdLoadFailed(adInfo)
                }

                override fun onAdLoaded(ad: PAGInterstitialAd) {
                    isInterstitialReady = true
                    interstitialAd = ad
                    listener.onAdLoaded(adInfo)
                }
            })
        }
    }

    override fun showInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // Works like the rewarded show: the listener is attached per show, and nothing happens
        // while interstitialAd is null.
        interstitialAd?.setAdInteractionListener(PangleInterstitialInteractionListener(listener, adInfo, this))
        interstitialAd?.show(activity)
    }
}
