/*
 * ws calls these straight from its adapter callbacks and passes only the tuId. onAdInitialized is
 * the only one it posts to the main looper.
 */
package com.bribetec.wssdk.ads

/**
 * The game's ad callbacks; each carries the tuId of the ad unit.
 */
interface AdsListener {
    fun onAdInitialized()
    fun onAdLoaded(tuId: String)
    fun onAdLoadFailed(tuId: String)
    fun onAdShown(tuId: String)
    fun onAdShowFailed(tuId: String)
    fun onAdClosed(tuId: String)
    fun onAdClicked(tuId: String)
    fun onUserRewarded(tuId: String)
}
