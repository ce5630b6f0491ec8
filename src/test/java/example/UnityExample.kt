/*
 * Drives the bridge from a Robolectric test as Unity would: it registers two store products,
 * starts the activity, calls the bridge before and after init, and prints what was recorded. The
 * stubs post their answers to the main looper, and Robolectric's paused looper holds them until
 * idle() drains it, so each idle() is where the callbacks for the calls before it arrive. Nothing
 * is asserted, so the test passes whatever is printed.
 */
package example

import analytics.Analytics
import android.os.Looper
import com.sdk.WSSdkManager
import com.unity3d.player.UnityPlayerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import store.AppStore

/**
 * The README's example: it does Unity's part, starting the game's activity and calling the bridge's
 * jobs in turn, and prints every (method, message) that reached Unity.
 * Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        // The store's catalogue, as its console would hold it.
        AppStore.addProduct("coins_100", "inapp", "100 coins", "$0.99")
        // 30L * 24 * 60 * 60 * 1000 is 2,592,000,000 ms, thirty days, which is past Int's range,
        // so the L is needed.
        AppStore.addProduct("vip_month", "subs", "VIP month", "$4.99", 30L * 24 * 60 * 60 * 1000)

        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        WSSdkManager.setActivity(activity)
        WSSdkManager.lookAd("tu_game_r")
        WSSdkManager.showInterstitial()
        WSSdkManager.showBanner()
        WSSdkManager.logEvent("before_init", "")
        WSSdkManager.init()
        WSSdkManager.startPurchase("coins_100")
        idle()

        WSSdkManager.lookAd("tu_game_r")
        idle()
        WSSdkManager.showInterstitial()
        idle()
        WSSdkManager.showBanner()
        idle()
        WSSdkManager.hideBanner()
        WSSdkManager.logEvent("level_up", """{"level": 2, "mode": "story"}""")
        WSSdkManager.logEvent("shop_open", """{"coins": 120, "first_time": true}""")
        WSSdkManager.queryGoods(arrayOf("coins_100"), arrayOf("vip_month", "unknown_id"))
        // payNextPurchase is never called, so any AppStore.purchase made here answers OK with no
        // purchase.
        WSSdkManager.startPurchase("coins_100")
        WSSdkManager.startSubsPurchase("vip_month")
        WSSdkManager.restorePurchase()
        idle()

        println("== reached Unity")
        UnityPlayerActivity.messages.forEach { (method, message) -> println("$method($message)") }
        println("== analytics events")
        Analytics.events.forEach { (name, params) -> println("$name $params") }
    }
}
