/*
 * An adapter's single init answer: onSuccess with a type such as ADAPTER_INIT_TYPE_NETWORK, or
 * onFailure with the network's code.
 */
package com.bribetec.wssdk.ads.ws

interface IAdapterInitListener {
    fun onSuccess(type: Int)
    fun onFailure(code: Int, message: String?)
}
