/*
 * Runs fixes through LocationService to the local location server via DutyHost. Each host.fix
 * first moves the clock on 61 seconds, and settle waits for the service's sends. Fixes taken
 * offline, or whose send fails, go into the offline table. Once a send works they reach the server
 * oldest first, before the new fix. Fixes taken before sign-in, and fixes with an accuracy over
 * 500 metres, are neither sent nor kept.
 */
package com.example.kucb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LocationUploadTest {
    @get:Rule
    val host = DutyHost()

    /**
     * The server keeps form values as strings, so numbers compare as their text, e.g. 12f arrives
     * as "12.0".
     */
    private fun sent(field: String) = host.server.rows.map { it[field] }

    @Test
    fun onlineFixReachesTheServer() {
        host.bridge.setUserId(7)
        host.startDuty()
        host.fix(18.5204, 73.8567, 12f)
        host.settle()
        // single() fails on zero rows as well as on more than one.
        val row = host.server.rows.single()
        assertEquals(
            listOf("7", "18.5204", "73.8567", "12.0"),
            listOf(row["user_id"], row["latitude"], row["longitude"], row["accuracy"])
        )
        assertTrue(host.offlineRows().isEmpty())
    }

    @Test
    fun offlineFixIsKeptThenSentFirstOnceOnline() {
        host.bridge.setUserId(7)
        host.startDuty()
        // This removes the internet capability from the active network.
        host.online(false)
        host.fix(18.5204, 73.8567, 12f)
        host.settle()
        assertEquals(listOf(18.5204), host.offlineRows().map { it["latitude"] })
        assertTrue(host.server.rows.isEmpty())

        host.online(true)
        // A server that takes the connection and never answers: the sync and the send give up and keep the fixes
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            LocationService.apiUrl = "http://127.0.0.1:${silent.localPort}/"
            host.fix(18.521, 73.857, 8f)
            host.settle()
        }
        // Both fixes are queued in the order they were taken.
        assertEquals(listOf(18.5204, 18.521), host.offlineRows().map { it["latitude"] })

        LocationService.apiUrl = host.server.url
        host.fix(18.53, 73.86, 9f)
        host.settle()
        // The two queued fixes arrive before the new one, in their original order.
        assertEquals(listOf("18.5204", "18.521", "18.53"), sent("latitude"))
        assertTrue(host.offlineRows().isEmpty())
    }

    @Test
    fun failedSendIsKept() {
        host.bridge.setUserId(7)
        host.startDuty()
        // With the server stopped, the connection is refused and the fix is kept.
        host.server.stop()
        host.fix(18.5204, 73.8567, 12f)
        host.settle()
        assertEquals(listOf(7), host.offlineRows().map { it["user_id"] })
    }

    @Test
    fun fixesBeforeSignInOrOver500MetresAreDropped() {
        host.startDuty()
        host.fix(18.5204, 73.8567, 12f)
        host.bridge.setUserId(7)
        host.fix(18.521, 73.857, 501f)
        host.fix(18.53, 73.86, 9f)
        host.settle()
        assertEquals(listOf("9.0"), sent("accuracy"))
        assertTrue(host.offlineRows().isEmpty())
    }
}
