/*
 * Gives JavaScript in the activity's WebView three calls: store the user id that LocationService
 * reads, or start or stop the duty service and then call a page function to report the change.
 */
package com.example.kucb

import android.content.Context
import android.webkit.JavascriptInterface

class WebAppInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun setUserId(userId: Int) {
        // LocationService reads this id for every location upload
        activity.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
            .edit()
            .putInt("user_id", userId)
            .apply()
    }

    @JavascriptInterface
    fun startDuty() {
        // Bridge calls arrive on a WebView background thread, so the service call and loadUrl are
        // moved onto the UI thread.
        activity.runOnUiThread {
            activity.startDutyService()

            // 🔹 JS callback (website decides UI)
            activity.getWebViewRef()
                .loadUrl("javascript:onDutyStarted()")
        }
    }

    @JavascriptInterface
    fun stopDuty() {
        activity.runOnUiThread {
            activity.stopDutyService()

            // 🔹 JS callback (website decides UI)
            activity.getWebViewRef()
                .loadUrl("javascript:onDutyStopped()")
        }
    }
}
