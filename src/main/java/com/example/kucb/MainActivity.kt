/*
 * Hosts the duty website in a full-screen WebView with JavaScript on and a WebAppInterface exposed
 * to page scripts as "Android". On creation it asks for whichever of the needed permissions are
 * not yet granted. startDutyService and stopDutyService start and stop LocationService as a
 * foreground service, and getWebViewRef hands out the same WebView that was set as content.
 */
package com.example.kucb

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : Activity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // The interface is added before loadUrl so that it is already present when the page first
        // loads.
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        setContentView(webView)
        webView.loadUrl("https://location-api.example/epms/")

        // LocationService stops itself without the location permission
        val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // Notification permission is a runtime permission only from API 33, so it is asked for
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // When every permission is already granted, no request dialog is shown.
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
        }
    }

    fun getWebViewRef(): WebView = webView

    fun startDutyService() {
        // The isRunning check avoids sending a second start command to a service that is already
        // running.
        if (!LocationService.isRunning) {
            ContextCompat.startForegroundService(this, Intent(this, LocationService::class.java))
        }
    }

    fun stopDutyService() {
        stopService(Intent(this, LocationService::class.java))
    }
}
