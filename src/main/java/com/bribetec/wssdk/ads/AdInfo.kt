/*
 * Carries one ad request through the adapters; errorCode stays 0 and errorMessage null until a
 * failure fills them in.
 */
package com.bribetec.wssdk.ads

/**
 * One ad request: the unit, the network that serves it and the network's placement; a failure
 * fills in the network's error code and message.
 */
class AdInfo(val tuId: String, val network: String, val networkPlacement: String?) {
    var errorCode: Int = 0
    var errorMessage: String? = null
}
