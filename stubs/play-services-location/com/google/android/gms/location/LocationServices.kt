// Stand-in for com.google.android.gms:play-services-location, whose client works only through the
// Google Play services app of a phone. It holds just what LocationService calls and hands each request
// on to the platform LocationManager's GPS provider, so real fixes come through.
// A single GPS request is always high accuracy and unbatched, so priority, the faster-fix interval,
// the batching delay and the wait for accuracy change nothing here.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest(val intervalMillis: Long) {
    class Builder(priority: Int, private val intervalMillis: Long) {
        fun setMinUpdateIntervalMillis(millis: Long) = this
        fun setMaxUpdateDelayMillis(millis: Long) = this
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun build() = LocationRequest(intervalMillis)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val lastLocation: Location?)

class LastLocationTask(private val location: Location?) {
    fun addOnSuccessListener(listener: (Location?) -> Unit) = apply { listener(location) }
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    val lastLocation: LastLocationTask
        get() = LastLocationTask(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners[callback] = listener
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }
}
