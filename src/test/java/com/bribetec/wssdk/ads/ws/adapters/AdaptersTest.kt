/*
 * Runs the three adapters under Robolectric in a freshly started game, recording every listener
 * call as a string so the whole sequence can be compared. Settings are changed through setting,
 * and idle runs the main looper so posted results arrive before the assertions. The locale changed
 * by the tests is restored after each one.
 */
package com.bribetec.wssdk.ads.ws.adapters

import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ws
import com.sdk.idle
import com.sdk.recorder
import com.sdk.setting
import com.sdk.startGame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** The three networks as the ws mediation runs them, each unit pointed at them by the settings. */
@RunWith(RobolectricTestRunner::class)
class AdaptersTest {

    /**
     * startGame resets the bridge's flags and recorded messages, so each test instance starts as a
     * fresh process would.
     */
    private val activity = startGame()
    private val events = mutableListOf<String>()
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    @Test
    fun eachNetworkLoadsShowsAndClosesBothAdTypes() {
        // Pangle's load depends on the device country, so the locale is fixed to one whose loads
        // all three networks are expected to serve.
        Locale.setDefault(Locale.JAPAN)
        for (network in listOf("mintegral", "pangle", "vungle")) {
            setting("tu_game_r_network", network)
            setting("tu_game_i_network", network)
            // init is rerun for each network and the looper idled, so every adapter has answered
            // before the loads start.
            ws.init()
            idle()
            events.clear()
            ws.adsListener = recorder(events)
            ws.loadAd(ws.ADType.RewardVideo.toString(), "tu_game_r")
            ws.loadAd(ws.ADType.Interstitial.toString(), "tu_game_i")
            idle()
            // Read before the shows: both units are expected ready, and after the shows neither
            // is.
            val ready = listOf(ws.isAdReady("tu_game_r"), ws.isAdReady("tu_game_i"))
            ws.showAd("tu_game_r")
            ws.showAd("tu_game_i")
            idle()
            assertEquals(network, listOf(true, true, false, false), ready + ws.isAdReady("tu_game_r") + ws.isAdReady("tu_game_i"))
            // The expected order needs every adapter to report the reward before the rewarded
            // close.
            assertEquals(network, listOf("onAdLoaded tu_game_r", "onAdLoaded tu_game_i",
                "onAdShown tu_game_r", "onUserRewarded tu_game_r", "onAdClosed tu_game_r",
                "onAdShown tu_game_i", "onAdClosed tu_game_i"), events)
        }
    }

    @Test
    fun failedLoadsCarryTheNetworksCodeAndMessage() {
        Locale.setDefault(Locale.JAPAN)
        val listener = recorder<InternalAdsListener>(events)
        for (adapter in listOf(MintegralAdapter(), PangleAdapter(), VungleAdapter())) {
            // Empty placements make each network fail at load with its own code and message, as
            // the expected list shows.
            adapter.loadRewardedAd(AdInfo("tu_game_r", "", ""), activity, listener)
            adapter.loadInterstitialAd(AdInfo("tu_game_i", "", ""), activity, listener)
            idle()
        }
        assertEquals(listOf(
            "onAdLoadFailed tu_game_r -1 unit id is empty", "onAdLoadFailed tu_game_i -1 unit id is empty",
            "onAdLoadFailed tu_game_r 40018 placement id is empty", "onAdLoadFailed tu_game_i 40018 placement id is empty",
            "onAdLoadFailed tu_game_r 201 placement id is empty", "onAdLoadFailed tu_game_i 201 placement id is empty"
        ), events)

        events.clear()
        setting("tu_game_b_network", "mintegral")
        ws.init()
        ws.adsListener = recorder(events)
        // The banner load is expected to fail and reach the game at once; nothing idles between
        // loadAd and the assertion.
        ws.loadAd(ws.ADType.Banner.toString(), "tu_game_b")
        assertEquals(listOf("onAdLoadFailed tu_game_b"), events)
    }

    @Test
    fun pangleLoadsOnlyInEnabledCountries() {
        val listener = recorder<InternalAdsListener>(events)
        // Each load uses the country as its tuId, so the events show which country loaded.
        val loadIn = { country: String ->
            Locale.setDefault(Locale("", country))
            PangleAdapter().loadInterstitialAd(AdInfo(country, "pangle", "interstitial"), activity, listener)
            idle()
        }
        loadIn("US")
        loadIn("KR")
        // The setting is a comma list of lower-case country codes. Without it, the expected events
        // show KR loading and US not; with "us,br" set, the reverse holds.
        setting("ws_ads_pangle_country", "us,br")
        loadIn("US")
        loadIn("KR")
        assertEquals(listOf("onAdLoaded KR 0 null", "onAdLoaded US 0 null"), events)
    }
}
