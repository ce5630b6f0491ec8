/*
 * onQueryGoods, onPurchase and onSubsStatus arrive posted to the main looper. queryGoods and
 * restorePurchase always send code 0.
 */
package com.bribetec.wssdk.purchase

/**
 * The game's store callbacks: code 0 is success, result is a JSON array.
 */
interface IapListener {
    fun onInitialized()
    fun onQueryGoods(code: Int, result: String)
    fun onPurchase(code: Int, result: String)
    fun onSubsStatus(code: Int, result: String)
}
