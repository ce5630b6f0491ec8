/*
 * Drives WSSdkManager as the Unity side would, then checks the messages it sends back, the
 * Analytics events and the AppStore state. sent renders each message as name(argument). started
 * runs init, lets posted work finish and clears the messages, so a test sees only its own.
 * Products are added to the store for each test, and without payNextPurchase a purchase ends
 * cancelled.
 */
package com.sdk

import analytics.Analytics
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.unity3d.player.UnityPlayerActivity.Companion.messages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import store.AppStore
import java.time.Duration

/** The bridge's jobs as Unity calls them, with the shipped settings. */
@RunWith(RobolectricTestRunner::class)
class WSSdkManagerTest {

    private val activity = startGame()

    private fun sent() = messages.map { "${it.first}(${it.second})" }

    private fun started() {
        WSSdkManager.init()
        idle()
        messages.clear()
    }

    @Test
    fun startAnswersCallsBeforeInitAndPayReadyOnce() {
        // Calls made before init are expected to be answered once init runs, with one Init
        // callback per call and then InitPaySuccess.
        WSSdkManager.lookAd("tu_game_r")
        WSSdkManager.showInterstitial()
        WSSdkManager.showBanner()
        WSSdkManager.init()
        WSSdkManager.startPurchase("gems")
        WSSdkManager.startSubsPurchase("vip")
        WSSdkManager.restorePurchase()
        idle()
        // A repeated init must not send InitPaySuccess again.
        WSSdkManager.init()
        idle()
        assertEquals(listOf("InitAdCallback(rewardVideo)", "InitAdCallback(interstitial)", "InitAdCallback(banner)",
            "InitPayCallback(inapp)", "InitPayCallback(subs)", "InitPayCallback(restore)", "InitPaySuccess()"), sent())
    }

    @Test
    fun rewardVideoShowsWhenReadyElseLoadsAndShows() {
        started()
        // The first call has to load before showing, and the second finds the ad ready; both are
        // expected to end in LookAdCallback(1).
        WSSdkManager.lookAd("tu_game_r")
        idle()
        WSSdkManager.lookAd("tu_game_r")
        idle()
        assertEquals(listOf("LookAdCallback(1)", "LookAdCallback(1)"), sent())
    }

    @Test
    fun interstitialShowsWhenReadyElseAnnouncesTheLoad() {
        started()
        // The expected messages show the first call showing at once, the second announcing a load
        // with InterstitialAdReady, and readyShowInterstitial then showing that ad.
        WSSdkManager.showInterstitial()
        idle()
        WSSdkManager.showInterstitial()
        idle()
        WSSdkManager.readyShowInterstitial()
        idle()
        assertEquals(listOf("InterstitialAdCallback()", "InterstitialAdReady()", "InterstitialAdCallback()"), sent())
    }

    @Test
    fun bannerShowsScreenWideThenHidesAndIsRemoved() {
        val looper = shadowOf(Looper.getMainLooper())
        // Idles, then tells whether a task is still scheduled on the main looper; after idling
        // that can only be a delayed one, such as the banner refresh.
        val refreshPending = { idle(); looper.nextScheduledTaskTime != Duration.ZERO }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        started()
        assertEquals(0, content.childCount)
        assertFalse(refreshPending())

        WSSdkManager.showBanner()
        val banner = content.getChildAt(0)
        val metrics = activity.resources.displayMetrics
        // The expected width is the screen width in dp, truncated, then converted back to px: 1080
        // px at density 2.625 is 411 dp, which gives 1078 px.
        assertEquals(((metrics.widthPixels / metrics.density).toInt() * metrics.density).toInt(), banner.layoutParams.width)
        assertEquals(View.VISIBLE, banner.visibility)
        assertTrue(refreshPending())
        looper.idleFor(Duration.ofSeconds(30)) // the refresh reloads it; unasked, the bridge stops the refresh
        assertFalse(refreshPending())

        // After readyShowBanner and a hide, the view stays in the content but GONE, and no refresh
        // is scheduled.
        WSSdkManager.readyShowBanner()
        WSSdkManager.hideBanner()
        assertEquals(View.GONE, banner.visibility)
        assertFalse(refreshPending())
        WSSdkManager.destroyBanner()
        assertEquals(0, content.childCount)

        // After destroy, a new show has to load: the bridge announces BannerAdReady, and
        // readyShowBanner puts a visible view back.
        WSSdkManager.showBanner()
        idle()
        assertEquals(listOf("BannerAdReady()"), sent())
        WSSdkManager.readyShowBanner()
        assertEquals(View.VISIBLE, content.getChildAt(0).visibility)
    }

    @Test
    fun eventsAfterInitReachAnalytics() {
        // Logged before init, so it must never reach Analytics.
        WSSdkManager.logEvent("dropped", "")
        started()
        WSSdkManager.logEvent("level_up", """{"level": 3, "boss": true, "name": "cave"}""")
        WSSdkManager.logEvent("tutorial_done", "")
        WSSdkManager.lookAd("tu_game_r")
        WSSdkManager.showInterstitial()
        WSSdkManager.showBanner()
        // Parameters are compared sorted by key; JSON numbers keep their own type, so level shows
        // 3, not 3.0. Each show is expected to log ad_should_show with the unit's readiness.
        assertEquals(listOf(
            "level_up {boss=true, level=3, name=cave}", "tutorial_done {}",
            "ad_should_show {ready=true, tu_id=tu_game_r}", "ad_should_show {ready=true, tu_id=tu_game_i}",
            "ad_should_show {ready=true, tu_id=tu_game_b}"
        ), Analytics.events.map { (name, params) -> "$name " + params.keySet().sorted().joinToString(", ", "{", "}") { "$it=${params.get(it)}" } })
    }

    @Test
    fun goodsListOnlyWhatTheStoreHas() {
        AppStore.addProduct("gems_10", "inapp", "10 gems", "$1.99")
        started()
        // The unknown id is dropped rather than reported as an error.
        WSSdkManager.queryGoods(arrayOf("gems_10", "nothing"), arrayOf())
        idle()
        assertEquals(listOf("""QueryGoodsCallback([{"productId":"gems_10","type":"inapp","title":"10 gems","price":"$1.99"}])"""), sent())
    }

    @Test
    fun unpaidPurchaseIsCancelled() {
        AppStore.addProduct("gems_20", "inapp", "20 gems", "$2.99")
        started()
        WSSdkManager.startPurchase("gems_20")
        idle()
        // Without payNextPurchase the purchase ends as CANCEL, with the product and an empty order
        // id.
        assertEquals(listOf("PayCallback(CANCEL|gems_20||0)"), sent())
    }

    @Test
    fun paidPurchaseSucceedsAndCanBeBoughtAgainOnlyOnceConsumed() {
        AppStore.addProduct("gems_50", "inapp", "50 gems", "$4.99")
        started()
        // Only the next purchase is paid, so the second start, made while the first is still
        // owned, is expected to end in ERROR.
        AppStore.payNextPurchase()
        WSSdkManager.startPurchase("gems_50")
        WSSdkManager.startPurchase("gems_50")
        idle()
        val orderId = AppStore.ownedPurchases().single { it.product.id == "gems_50" }.orderId
        // Finishing the in-app purchase frees the product, so the third start succeeds with a new
        // orderId.
        WSSdkManager.finishPurchase(orderId)
        AppStore.payNextPurchase()
        WSSdkManager.startPurchase("gems_50")
        idle()
        val again = AppStore.ownedPurchases().single { it.product.id == "gems_50" }.orderId
        assertEquals(listOf("PayCallback(SUCCESS|gems_50|$orderId)", "PayCallback(ERROR|||7)", "PayCallback(SUCCESS|gems_50|$again)"), sent())
    }

    @Test
    fun subscriptionIsRestoredUntilItExpires() {
        AppStore.addProduct("vip_week", "subs", "VIP week", "$1.99", 1000)
        started()
        AppStore.payNextPurchase()
        // Thread.sleep below is meant to outlast the subscription's term, so the second restore
        // finds it expired.
        WSSdkManager.startSubsPurchase("vip_week")
        idle()
        val purchase = AppStore.ownedPurchases().single { it.product.id == "vip_week" }
        // Finishing a subscription acknowledges it rather than consuming it, which the check on
        // purchase.acknowledged confirms.
        WSSdkManager.finishSubsPurchase(purchase.orderId)
        assertTrue(purchase.acknowledged)
        WSSdkManager.restorePurchase()
        idle()
        Thread.sleep(1100)
        // After expiry the restore is expected to send nothing, so only one SubsCallback appears.
        WSSdkManager.restorePurchase()
        idle()
        // Subscription messages add the expiry time after the orderId.
        val running = "SUCCESS|vip_week|${purchase.orderId}|${purchase.expiryTime}"
        assertEquals(listOf("PayCallback($running)", "SubsCallback($running)"), sent())
    }
}
