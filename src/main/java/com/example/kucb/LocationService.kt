/*
 * Runs as a foreground service that collects high-accuracy fused location fixes about once a
 * minute and posts each usable one to the server as a form-encoded POST. Each fix goes through
 * handleLocation, which drops it when no user id is stored or accuracy is worse than 500 metres,
 * queues it in the local database when no internet-capable network is active, and otherwise
 * flushes queued rows before sending the new fix. Sends and flushes share one single-thread
 * executor, so a live send submitted after a flush runs only once that flush has finished.
 */
package com.example.kucb

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.example.kucb.db.OfflineDbHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class LocationService : Service() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy; volatile so other threads read the current
         * value.
         */
        @Volatile
        var isRunning = false

        // Server that takes each fix; a run points it at this machine
        var apiUrl = "https://location-api.example/epms/api/save_live_location.php"
    }

    /* ================= CONFIG ================= */
    private val interval = 60_000L   // 1 मिनिट
    /* ========================================== */

    private lateinit var fusedClient: FusedLocationProviderClient
    private lateinit var dbHelper: OfflineDbHelper
    /**
     * The only worker thread, running every send and flush in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private var locationCallback: LocationCallback? = null
    /**
     * Set on the main thread before a flush is queued and cleared by the worker in finally, so
     * only one flush is queued or running at a time.
     */
    @Volatile
    private var isSyncing = false

    override fun onCreate() {
        super.onCreate()
        isRunning = true

        fusedClient = LocationServices.getFusedLocationProviderClient(this)
        dbHelper = OfflineDbHelper(this)

        // Promotion to foreground happens before the permission check, so notification 1 appears
        // even on the path that stops at once.
        startForeground(1, createNotification())

        // Without fine location permission no updates are ever registered.
        if (!hasLocationPermission()) {
            stopSelf()
            return
        }

        startLocationUpdates()
    }

    /**
     * A sticky restart calls onCreate again, which registers for updates again; the restart intent
     * may be null and is ignored here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Service force-kill झाली तरी बंद होऊ देत नाही
        return START_STICKY
    }

    /* ================= PERMISSION ================= */

    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /* ================= LOCATION ================= */

    private fun startLocationUpdates() {

        // Dropping any earlier callback first keeps a repeated call from leaving two
        // registrations.
        locationCallback?.let {
            fusedClient.removeLocationUpdates(it)
        }

        // Updates are requested every 60 s, may arrive as often as every 30 s, are batched for at
        // most one interval, and do not wait for a precise first fix.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            interval
        )
            .setMinUpdateIntervalMillis(interval / 2)
            .setMaxUpdateDelayMillis(interval)
            .setWaitForAccurateLocation(false)
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Results without a last location are skipped.
                val loc = result.lastLocation ?: return
                handleLocation(loc)
            }
        }

        // पहिलं location पटकन आणण्यासाठी
        fusedClient.lastLocation.addOnSuccessListener { loc ->
            loc?.let { handleLocation(it) }
        }

        // Callbacks run on the main looper, like the success listener above, so handleLocation and
        // its database checks run on the main thread.
        fusedClient.requestLocationUpdates(
            request,
            locationCallback!!,
            Looper.getMainLooper()
        )
    }

    /* ================= HANDLE LOCATION ================= */

    private fun handleLocation(location: Location) {

        val lat = location.latitude
        val lng = location.longitude
        val acc = location.accuracy

        val prefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        // WebAppInterface.setUserId stores this id; 0 is the default when none is stored, and such
        // fixes are ignored.
        val userId = prefs.getInt("user_id", 0)

        if (userId == 0) return

        // The timestamp is the time of handling, not the fix's own time.
        val time = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.getDefault()
        ).format(Date())

        Log.d("LOCATION_DEBUG", "Lat=$lat Lng=$lng Acc=$acc User=$userId")

        // Accuracy is a radius in metres: 650 returns here after logging, while 500 passes.
        if (acc > 500) return

        val online = isInternetAvailable()

        if (!online) {
            // 📴 OFFLINE → DB
            dbHelper.insertLocation(userId, lat, lng, acc, time)
            return
        }

        // 🌐 ONLINE → आधी जुनं sync
        if (dbHelper.getAllLocations().isNotEmpty()) {
            // The flush is queued before sendOnline, so the single worker posts older rows before
            // the current fix.
            syncOfflineLocations()
        }

        // 🌐 Current location live send
        sendOnline(userId, lat, lng, acc, time)
    }

    /* ================= ONLINE SEND ================= */

    private fun sendOnline(
        userId: Int,
        lat: Double,
        lng: Double,
        acc: Float,
        time: String
    ) {
        // Any exception or non-200 status stores the fix, so the next flush can resend it.
        executor.execute {
            try {
                val url = URL(apiUrl)
                val postData =
                    "user_id=$userId&latitude=$lat&longitude=$lng&accuracy=$acc&time=$time"

                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10000
                    readTimeout = 10000
                    setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded"
                    )
                }

                conn.outputStream.use { it.write(postData.toByteArray()) }
                // Reading the status sends the request and waits for the reply, bounded by the 10
                // s connect and read timeouts.
                val code = conn.responseCode

                Log.d("LOCATION_SERVER", "ResponseCode=$code")

                (if (code < 400) conn.inputStream else conn.errorStream)?.close()
                conn.disconnect()

                // Only status 200 counts as delivered; 201 or 500, for example, both queue the
                // fix.
                if (code != 200) {
                    dbHelper.insertLocation(userId, lat, lng, acc, time)
                }

            } catch (e: Exception) {
                Log.e("LOCATION_ERROR", e.toString())
                dbHelper.insertLocation(userId, lat, lng, acc, time)
            }
        }
    }

    /* ================= OFFLINE SYNC ================= */

    private fun syncOfflineLocations() {

        // Both the check and the set run on the main thread, where handleLocation is called.
        if (isSyncing) return
        isSyncing = true

        executor.execute {
            try {
                // The list is read again on the worker, so rows inserted after the main-thread
                // check are included.
                val list = dbHelper.getAllLocations()
                // Returning from the lambda still runs finally, which resets isSyncing.
                if (list.isEmpty()) return@execute

                for (item in list) {

                    // A missing key or a value of another type makes these casts throw outside the
                    // inner try, which ends the flush; finally still resets isSyncing.
                    val id = item["id"] as Int
                    val userId = item["user_id"] as Int
                    val lat = item["latitude"] as Double
                    val lng = item["longitude"] as Double
                    val acc = item["accuracy"] as Float
                    val time = item["created_at"] as String

                    try {
                        val url = URL(apiUrl)
                        val postData =
                            "user_id=$userId&latitude=$lat&longitude=$lng&accuracy=$acc&time=$time"

                        val conn = (url.openConnection() as HttpURLConnection).apply {
                            requestMethod = "POST"
                            doOutput = true
                            connectTimeout = 10000
                            readTimeout = 10000
                            setRequestProperty(
                                "Content-Type",
                                "application/x-www-form-urlencoded"
                            )
                        }

                        conn.outputStream.use { it.write(postData.toByteArray()) }
                        val code = conn.responseCode
                        (if (code < 400) conn.inputStream else conn.errorStream)?.close()
                        conn.disconnect()

                        // Each row is deleted only after its own 200 reply. The first failure
                        // stops the loop, so the rest stay queued in order for the next flush.
                        if (code == 200) {
                            dbHelper.deleteById(id)
                        } else {
                            break
                        }

                    } catch (_: Exception) {
                        break
                    }
                }

            } finally {
                isSyncing = false
            }
        }
    }

    /* ================= INTERNET CHECK ================= */

    private fun isInternetAvailable(): Boolean {
        // This only checks that the active network advertises internet capability; a send that
        // then fails still falls back to the database.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val cap = cm.getNetworkCapabilities(network) ?: return false
        return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /* ================= FOREGROUND ================= */

    private fun createNotification(): Notification {

        val channelId = "duty_location"

        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Duty Location",
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
        }

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("Duty चालू आहे")
            .setContentText("GPS tracking सुरू आहे")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    /**
     * shutdown lets tasks already queued finish but accepts no new ones.
     */
    override fun onDestroy() {
        isRunning = false
        locationCallback?.let {
            fusedClient.removeLocationUpdates(it)
        }
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service runs only when started.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
