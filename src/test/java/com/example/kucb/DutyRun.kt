package com.example.kucb

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, run in its host (see README): plays the website and the phone around the app
 * with the fixes given in -Dfixes, and prints what the server and the offline table hold after each step.
 */
@RunWith(RobolectricTestRunner::class)
class DutyRun {
    @get:Rule
    val host = DutyHost()

    @Test
    fun run() {
        val callbacks = mutableListOf<String>()
        fun report(step: String) {
            host.settle()
            println("$step\n  server: ${host.server.rows}\n  offline table: ${host.offlineRows()}")
        }

        host.bridge.setUserId(System.getProperty("user", "7").toInt())
        host.startDuty()
        callbacks += host.web.lastLoadedUrl
        report("start duty")
        for (step in System.getProperty("fixes", "").split(';').filter { it.isNotBlank() }) {
            when (step) {
                "offline" -> host.online(false)
                "online" -> host.online(true)
                else -> {
                    val (lat, lng, acc) = step.split(',')
                    host.fix(lat.toDouble(), lng.toDouble(), acc.toFloat())
                }
            }
            report(step)
        }
        host.stopDuty()
        callbacks += host.web.lastLoadedUrl
        report("stop duty")
        println("JavaScript callbacks: $callbacks")
    }
}
