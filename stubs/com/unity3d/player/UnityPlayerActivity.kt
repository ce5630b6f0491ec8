/*
 * Unlike Unity's, this activity runs no engine; messages are only recorded and logged.
 */
package com.unity3d.player

import android.app.Activity
import android.util.Log

/**
 * Stand-in for the Unity engine's activity (Unity is the host and is not rebuilt here): what the
 * bridge sends to the game is kept in order in [messages] and logged.
 */
open class UnityPlayerActivity : Activity() {
    companion object {
        /** Every (method, message) that reached the game, oldest first. */
        @JvmField
        val messages = mutableListOf<Pair<String, String>>()

        @JvmStatic
        fun callbackUnity(method: String, message: String) = sendToUnity(method, message)

        @JvmStatic
        fun sendToUnity(method: String, message: String) {
            messages += method to message
            Log.i("Unity", "$method($message)")
        }
    }
}
