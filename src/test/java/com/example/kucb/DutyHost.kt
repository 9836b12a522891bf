package com.example.kucb

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import com.example.kucb.db.OfflineDbHelper
import locationapi.LocationApiServer
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** Plays the website and the phone around the app, as Robolectric hosts it, with the location API stand-in as its server. */
class DutyHost : ExternalResource() {
    val app = RuntimeEnvironment.getApplication()
    val server = LocationApiServer().also { LocationService.apiUrl = it.url }
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val web = shadowOf(activity.getWebViewRef())
    val bridge = web.getJavascriptInterface("Android") as WebAppInterface
    private var service: ServiceController<LocationService>? = null
    private val offlineDb = OfflineDbHelper(app)

    init {
        online(true)
    }

    /** The website starts duty; the system creates the service that MainActivity asked for. */
    fun startDuty(permission: Boolean = true): LocationService {
        if (permission) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        bridge.startDuty()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedService
        assertEquals(LocationService::class.java.name, intent.component?.className)
        return Robolectric.buildService(LocationService::class.java, intent).create().also { service = it }.get()
    }

    /** The website stops duty; the system destroys the service that MainActivity stopped. */
    fun stopDuty(): Intent? {
        bridge.stopDuty()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStoppedService?.also { service?.destroy() }
    }

    /** A GPS fix, a minute after the one before. */
    fun fix(lat: Double, lng: Double, acc: Float) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = acc
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Turns the active network's internet capability on or off. */
    fun online(on: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /** Waits until the service's thread has done the sends it was given. */
    fun settle() {
        val field = LocationService::class.java.getDeclaredField("executor").apply { isAccessible = true }
        val executor = field.get(service?.get() ?: return) as ExecutorService
        if (executor.isShutdown) executor.awaitTermination(30, TimeUnit.SECONDS)
        else executor.submit {}.get(30, TimeUnit.SECONDS)
    }

    fun offlineRows() = offlineDb.getAllLocations()

    override fun after() {
        service?.destroy()
        server.stop()
    }
}
