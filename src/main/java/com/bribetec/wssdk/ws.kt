/*
 * Ties the game to the ad networks, analytics and the store. An ad call resolves its tuId to a
 * network and placement from the settings on every call, then picks the adapter from the map that
 * init builds. loadAd records the unit's ADType, which isAdReady and showAd need, so a unit must
 * be loaded before either works. Adapter results return through one shared adapterListener that
 * logs failures and passes on only the tuId. Banner views, positions and refresh handlers are kept
 * per tuId, and store results are turned into JSON arrays and posted for iapListener.
 */
package com.bribetec.wssdk

import analytics.Analytics
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.AdsListener
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter
import com.bribetec.wssdk.ads.ws.adapters.MintegralAdapter
import com.bribetec.wssdk.ads.ws.adapters.PangleAdapter
import com.bribetec.wssdk.ads.ws.adapters.VungleAdapter
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.purchase.IapListener
import org.json.JSONArray
import org.json.JSONObject
import store.AppStore
import java.util.Locale

/**
 * The SDK's facade: ads through the network adapters, events, and purchases through the app store.
 * Each ad unit (tuId) is served by one network, named with its placement in the settings
 * ("<tuId>_network", "<tuId>_placement"). Results reach the listeners later, on the main looper.
 */
object ws {

    private const val TAG = "ws"

    /** How often a banner reloads while its auto refresh is started. */
    private const val BANNER_REFRESH_MILLIS = 30_000L

    /**
     * loadAd converts its string with valueOf, so the name must match exactly, such as
     * "RewardVideo"; any other string throws IllegalArgumentException.
     */
    enum class ADType { RewardVideo, Interstitial, Banner }

    /**
     * Holds only a width in dp. showBanner multiplies it by the display density, so 320 dp at
     * density 2.0 gives 640 px; with no position set, the banner spans its parent.
     */
    class ADPosition {
        var dpWidth: Int = 0
    }

    /**
     * Plain Ints that go straight into the purchase JSON. toJson only ever writes PURCHASED, and
     * startPurchase only FAILED.
     */
    class PurchaseState {
        companion object {
            val PENDING = 0
            val PURCHASING = 1
            val PURCHASED = 2
            val FAILED = 3
        }
    }

    /**
     * The value written as verifyState: VERIFIED when AppStore.isIssued knows the token.
     */
    class PurchaseVerifyState {
        companion object {
            val UNVERIFIED = 0
            val VERIFIED = 1
        }
    }

    /**
     * Compared with the product's type to tell subscriptions apart in toJson and restorePurchase.
     */
    class ProductType {
        companion object {
            val INAPP = "inapp"
            val SUBS = "subs"
        }
    }

    /**
     * finishPurchase compares its action argument with number: 0 consumes, and any other value
     * acknowledges.
     */
    enum class PurchaseResponseAction(val number: Int) { CONSUME(0), ACK(1) }

    /** The device's country, e.g. "US". */
    val countryCode: String
        get() = Locale.getDefault().country

    /**
     * Either listener may stay null; every call site uses ?., so events are then dropped.
     */
    var adsListener: AdsListener? = null
    var iapListener: IapListener? = null

    /** The network adapters, by the names that the settings use. */
    private var adapters = mapOf<String, IWSAdsAdapter>()
    /**
     * Written only by loadAd. A tuId that was never loaded has no type, so isAdReady answers false
     * and showAd does nothing.
     */
    private val adTypes = HashMap<String, ADType>()
    /**
     * Filled when a banner adapter returns a view. A later banner load that returns a view
     * replaces the entry, and destroyAdView removes it.
     */
    private val bannerViews = HashMap<String, View>()
    private val adPositions = HashMap<String, ADPosition>()
    /**
     * One main-looper Handler per refreshing tuId; removing it cancels all of that unit's pending
     * reloads.
     */
    private val bannerRefreshers = HashMap<String, Handler>()

    /**
     * Each call creates a fresh main-looper Handler. Posted blocks run in order after the current
     * call returns, which is why the tests idle the looper before checking results.
     */
    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * Starts every network with its app id, then reports onAdInitialized once each has answered;
     * connects to the store, then reports onInitialized.
     */
    fun init() {
        // The map is rebuilt on each init, so a second init replaces the adapters with new
        // instances and starts them again.
        adapters = mapOf("mintegral" to MintegralAdapter(), "pangle" to PangleAdapter(), "vungle" to VungleAdapter())
        // Failures count as answers too, so onAdInitialized means every network has answered, not
        // that all of them succeeded.
        val answered = HashSet<IWSAdsAdapter>()
        for ((network, adapter) in adapters) {
            val answer = {
                answered += adapter
                if (answered.size == adapters.size) post { adsListener?.onAdInitialized() }
            }
            // A missing ws_<network>_app_id setting, such as ws_pangle_app_id for the pangle
            // entry, is passed as an empty string.
            adapter.initialize(ConfigManager.getString("ws_${network}_app_id") ?: "", object : IAdapterInitListener {
                override fun onSuccess(type: Int) = answer()

                override fun onFailure(code: Int, message: String?) {
                    Log.e(TAG, "$network init failed: $code $message")
                    answer()
                }
            })
            // Mintegral never calls its listener.
            if (adapter.isInitialized()) answer()
        }
        // The store's ready callback calls onInitialized directly, not through post.
        AppStore.connect { iapListener?.onInitialized() }
    }

    // ==================== Ads ====================

    private val adapterListener = object : InternalAdsListener {
        override fun onAdLoaded(adInfo: AdInfo) {
            adsListener?.onAdLoaded(adInfo.tuId)
        }

        override fun onAdLoadFailed(adInfo: AdInfo) {
            // errorCode and errorMessage go only to this log; the game receives the tuId alone.
            Log.e(TAG, "${adInfo.network} load failed for ${adInfo.tuId}: ${adInfo.errorCode} ${adInfo.errorMessage}")
            adsListener?.onAdLoadFailed(adInfo.tuId)
        }

        override fun onAdShown(adInfo: AdInfo) {
            adsListener?.onAdShown(adInfo.tuId)
        }

        override fun onAdShowFailed(adInfo: AdInfo) {
            Log.e(TAG, "${adInfo.network} show failed for ${adInfo.tuId}: ${adInfo.errorCode} ${adInfo.errorMessage}")
            adsListener?.onAdShowFailed(adInfo.tuId)
        }

        override fun onAdClosed(adInfo: AdInfo) {
            adsListener?.onAdClosed(adInfo.tuId)
        }

        override fun onAdClicked(adInfo: AdInfo) {
            adsListener?.onAdClicked(adInfo.tuId)
        }

        override fun onUserRewarded(adInfo: AdInfo) {
            adsListener?.onUserRewarded(adInfo.tuId)
        }
    }

    /**
     * Gives null when the unit has no <tuId>_network setting or names a network outside init's
     * map, such as a misspelt name.
     */
    private fun adapterOf(tuId: String) = adapters[ConfigManager.getString("${tuId}_network")]

    /**
     * The network falls back to an empty string so an AdInfo can still be built; an empty name
     * finds no adapter.
     */
    private fun adInfoOf(tuId: String) =
        AdInfo(tuId, ConfigManager.getString("${tuId}_network") ?: "", ConfigManager.getString("${tuId}_placement"))

    /** type is an ADType's name; the unit keeps that type for isAdReady and showAd. */
    fun loadAd(type: String, tuId: String) {
        // Converting first means a bad type name throws before anything is stored.
        val adType = ADType.valueOf(type)
        // Stored before the adapter check, so even a failed load fixes the unit's type.
        adTypes[tuId] = adType
        val adInfo = adInfoOf(tuId)
        val adapter = adapters[adInfo.network]
        val activity = AppManager.activity
        // This failure is reported synchronously, unlike adapter results, so the game hears
        // onAdLoadFailed before loadAd returns; the adapter test checks it without idling.
        if (adapter == null || activity == null) {
            Log.e(TAG, "can't load $tuId: network '${adInfo.network}', activity $activity")
            adsListener?.onAdLoadFailed(tuId)
            return
        }
        when (adType) {
            ADType.RewardVideo -> adapter.loadRewardedAd(adInfo, activity, adapterListener)
            ADType.Interstitial -> adapter.loadInterstitialAd(adInfo, activity, adapterListener)
            // A banner adapter returns its view at once. A null, as the interface default returns,
            // leaves any earlier view in place.
            ADType.Banner -> adapter.loadBannerAd(adInfo, activity, adapterListener)?.let { bannerViews[tuId] = it }
        }
    }

    fun isAdReady(tuId: String): Boolean {
        // A unit whose network no longer resolves counts as not ready, even if it loaded.
        val adapter = adapterOf(tuId) ?: return false
        return when (adTypes[tuId]) {
            ADType.RewardVideo -> adapter.isRewardedAdReady()
            ADType.Interstitial -> adapter.isInterstitialAdReady()
            ADType.Banner -> adapter.isBannerAdReady()
            null -> false
        }
    }

    fun showAd(tuId: String) {
        val adInfo = adInfoOf(tuId)
        // A missing adapter or activity returns silently: unlike loadAd, no failure reaches the
        // game.
        val adapter = adapters[adInfo.network] ?: return
        val activity = AppManager.activity ?: return
        when (adTypes[tuId]) {
            ADType.RewardVideo -> adapter.showRewardedAd(adInfo, activity, adapterListener)
            ADType.Interstitial -> adapter.showInterstitialAd(adInfo, activity, adapterListener)
            // ws shows banners itself from the view kept at load; the adapter takes no part in the
            // show.
            ADType.Banner -> showBanner(tuId, activity)
            null -> {}
        }
    }

    // ==================== Banner ====================

    /** Puts the unit's banner view at the bottom of the activity's content, dpWidth dp wide. */
    private fun showBanner(tuId: String, activity: Activity) {
        val view = bannerViews[tuId] ?: return
        // Converts dp to px with truncation: dpWidth 360 at density 2.625 gives 945. Without a
        // position the width stays null, and MATCH_PARENT is used.
        val width = adPositions[tuId]?.let { (it.dpWidth * activity.resources.displayMetrics.density).toInt() }
        (view.parent as? ViewGroup)?.removeView(view)
        // The preceding line detaches the view first, so a repeat show moves it instead of addView
        // throwing for a view that already has a parent. It then sits at the bottom centre of
        // android.R.id.content.
        activity.findViewById<ViewGroup>(android.R.id.content)?.addView(view, FrameLayout.LayoutParams(
            width ?: ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        ))
        // Undoes hideAdView, which only sets the view to GONE.
        view.visibility = View.VISIBLE
    }

    fun setAdViewPosition(tuId: String, position: ADPosition) {
        // The position is read only when the banner is shown, so setting it after showAd takes
        // effect on the next show.
        adPositions[tuId] = position
    }

    fun startAdViewAutoRefresh(tuId: String) {
        // Stopping first keeps at most one refresher per tuId, so repeated starts don't stack
        // reloads.
        stopAdViewAutoRefresh(tuId)
        val handler = Handler(Looper.getMainLooper())
        bannerRefreshers[tuId] = handler
        // The first reload comes after one full period, not at once. Each run schedules the next,
        // so reloads repeat every 30 s until stopAdViewAutoRefresh.
        handler.postDelayed(object : Runnable {
            override fun run() {
                // A reload goes through loadAd, so its results and failures reach the game like
                // any other load.
                loadAd(ADType.Banner.toString(), tuId)
                handler.postDelayed(this, BANNER_REFRESH_MILLIS)
            }
        }, BANNER_REFRESH_MILLIS)
    }

    fun stopAdViewAutoRefresh(tuId: String) {
        // removeCallbacksAndMessages(null) clears everything on that handler, which holds only
        // this tuId's runnable.
        bannerRefreshers.remove(tuId)?.removeCallbacksAndMessages(null)
    }

    fun hideAdView(tuId: String) {
        // The view stays attached and in bannerViews, so showAd can make it visible again without
        // a new load.
        bannerViews[tuId]?.visibility = View.GONE
    }

    fun destroyAdView(tuId: String) {
        // The view is detached and forgotten before the adapter destroys its banner, so a later
        // show needs a new load.
        bannerViews.remove(tuId)?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // The network's destroyBannerAd runs even when no view was kept; the interface default
        // does nothing.
        adapterOf(tuId)?.destroyBannerAd()
    }

    // ==================== Events ====================

    /** json is a JSON object of the event's parameters, or empty for none. */
    fun logEvent(name: String, json: String) {
        val params = Bundle()
        // An empty string means no parameters. Anything else must be a JSON object, or JSONObject
        // throws JSONException.
        if (json.isNotEmpty()) {
            val jsonObject = JSONObject(json)
            for (key in jsonObject.keys()) {
                // Order matters: Int and Long are tested before the general Number, so 3 stays an
                // Int and 2.5 becomes a double. Strings, nested objects and arrays go in as their
                // text.
                when (val value = jsonObject.get(key)) {
                    is Boolean -> params.putBoolean(key, value)
                    is Int -> params.putInt(key, value)
                    is Long -> params.putLong(key, value)
                    is Number -> params.putDouble(key, value.toDouble())
                    else -> params.putString(key, value.toString())
                }
            }
        }
        Analytics.logEvent(name, params)
    }

    fun logAdShouldShow(tuId: String) {
        Analytics.logEvent("ad_should_show", Bundle().apply {
            putString("tu_id", tuId)
            // ready is isAdReady at the moment of logging, so a unit never loaded logs false.
            putBoolean("ready", isAdReady(tuId))
        })
    }

    // ==================== Purchases ====================

    private fun toJson(purchase: AppStore.Purchase): JSONObject {
        // Only subscriptions carry an expiry: in-app purchases get expiredTime 0 and isExpired
        // false.
        val isSubs = purchase.product.type == ProductType.SUBS
        // state is PURCHASED for every purchase passed in. isExpired compares expiryTime with the
        // wall clock in milliseconds.
        return JSONObject()
            .put("state", PurchaseState.PURCHASED)
            .put("productId", purchase.product.id)
            .put("orderId", purchase.orderId)
            .put("token", purchase.token)
            .put("verifyState", if (AppStore.isIssued(purchase.token)) PurchaseVerifyState.VERIFIED else PurchaseVerifyState.UNVERIFIED)
            .put("isAutoRenewed", isSubs)
            .put("expiredTime", if (isSubs) purchase.expiryTime else 0)
            .put("isExpired", isSubs && purchase.expiryTime <= System.currentTimeMillis())
    }

    /** inAppJson and subsJson are JSON arrays of product ids; the answer lists those the store has. */
    fun queryGoods(inAppJson: String, subsJson: String) {
        // Both id lists go into one flat array, and ids the store doesn't know are skipped
        // silently, so [gems_10, nothing] yields only gems_10.
        val goods = JSONArray()
        for (ids in listOf(JSONArray(inAppJson), JSONArray(subsJson))) {
            for (i in 0 until ids.length()) {
                val product = AppStore.product(ids.getString(i)) ?: continue
                goods.put(JSONObject().put("productId", product.id).put("type", product.type)
                    .put("title", product.title).put("price", product.price))
            }
        }
        // The code is always 0, even when nothing matched; the result is then [].
        post { iapListener?.onQueryGoods(0, goods.toString()) }
    }

    /** A cancelled purchase answers code 0 with state FAILED. */
    fun startPurchase(productId: String, productType: String, payload: String) {
        // The store's callback builds the answer and posts it, so onPurchase arrives on the main
        // looper.
        AppStore.purchase(productId) { code, purchase ->
            val result = JSONArray()
            // Only success fills the array; any other code sends an empty array with the store's
            // code.
            if (code == AppStore.OK) {
                // OK with no purchase object yields a FAILED entry that carries the requested
                // productId and an empty orderId.
                result.put(purchase?.let(::toJson)
                    ?: JSONObject().put("state", PurchaseState.FAILED).put("productId", productId).put("orderId", ""))
            }
            post { iapListener?.onPurchase(code, result.toString()) }
        }
    }

    /** token is the purchase's orderId, the one that Unity is given; action is a PurchaseResponseAction's number. */
    fun finishPurchase(token: String, action: Int) {
        // The purchase is matched by orderId, but the store is called with its token. An unknown
        // orderId does nothing and reports nothing.
        val purchase = AppStore.ownedPurchases().find { it.orderId == token } ?: return
        if (action == PurchaseResponseAction.CONSUME.number) AppStore.consume(purchase.token)
        else AppStore.acknowledge(purchase.token)
    }

    /** Reports the owned subscriptions, newest first. */
    fun restorePurchase() {
        // asReversed flips the store's order. Expired subscriptions stay in the list, marked by
        // isExpired.
        val subs = AppStore.ownedPurchases().filter { it.product.type == ProductType.SUBS }.asReversed()
        // The code is always 0; with no subscriptions the result is [].
        post { iapListener?.onSubsStatus(0, JSONArray(subs.map(::toJson)).toString()) }
    }
}
