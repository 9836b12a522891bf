/*
 * Robolectric tests in which DutyHost plays the page and the system around MainActivity, with a
 * fresh host for each test. They check the first page load and the permission request, the sign-in
 * that stores a user id, and starting and stopping duty. For duty they look at the JavaScript
 * callback URL, the foreground notification, LocationService.isRunning and whether the service
 * stopped itself.
 */
package com.example.kucb

import android.Manifest
import android.app.Notification
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val host = DutyHost()

    @Test
    fun startsOnTheDutyWebsiteAndAsksForLocation() {
        val webView = host.activity.getWebViewRef()
        assertSame(webView, shadowOf(host.activity).contentView)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("https://location-api.example/epms/", host.web.lastLoadedUrl)
        // This records the permission request that onCreate made.
        val asked = shadowOf(host.activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked)
    }

    @Test
    fun websiteSignsTheUserIn() {
        host.bridge.setUserId(42)
        // The default of 0 keeps a missing value from passing as 42.
        assertEquals(42, host.app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE).getInt("user_id", 0))
    }

    @Test
    fun startDutyRunsTheServiceInTheForeground() {
        val service = host.startDuty()
        // After start, the app reports back to the page by loading a javascript: URL, which
        // replaces the site URL as the last load.
        assertEquals("javascript:onDutyStarted()", host.web.lastLoadedUrl)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Duty चालू आहे", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(LocationService.isRunning)
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun serviceStopsItselfWithoutLocationPermission() {
        // With permission = false the service is created without fine location granted.
        assertTrue(shadowOf(host.startDuty(permission = false)).isStoppedBySelf)
    }

    @Test
    fun stopDutyStopsTheService() {
        host.startDuty()
        // stopDuty returns the stop intent, and its component shows that it targeted
        // LocationService.
        assertEquals(LocationService::class.java.name, host.stopDuty()?.component?.className)
        assertEquals("javascript:onDutyStopped()", host.web.lastLoadedUrl)
        assertFalse(LocationService.isRunning)
    }
}
