/*
 * Checks OfflineDbHelper against a fresh Robolectric database. It verifies that rows come back
 * oldest first with typed values (Int id and user_id, Double coordinates, Float accuracy, String
 * time), that deleteById removes just one row, and that clearAll empties the table without closing
 * the shared writable handle.
 */
package com.example.kucb.db

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineDbHelperTest {
    @Test
    fun keepsRowsOldestFirstDeletesOneAndClearsWithoutClosingTheSharedDatabase() {
        val db = OfflineDbHelper(RuntimeEnvironment.getApplication())
        // The handle is taken before any writes, so the final isOpen check shows that clearAll
        // left it open.
        val shared = db.writableDatabase
        db.insertLocation(7, 18.5204, 73.8567, 12.5f, "2026-12-12 10:00:00")
        db.insertLocation(8, 18.521, 73.857, 8f, "2026-12-12 10:01:00")
        db.insertLocation(9, 18.53, 73.86, 9f, "2026-12-12 10:02:00")
        val rows = db.getAllLocations()
        // The first insert is expected to get id 1, with accuracy kept as the Float 12.5f.
        assertEquals(
            mapOf(
                "id" to 1, "user_id" to 7, "latitude" to 18.5204, "longitude" to 73.8567,
                "accuracy" to 12.5f, "created_at" to "2026-12-12 10:00:00"
            ),
            rows[0]
        )
        assertEquals(listOf(7, 8, 9), rows.map { it["user_id"] })

        // The middle row is deleted by its own id, so the rows on either side stay in order.
        db.deleteById(rows[1]["id"] as Int)
        assertEquals(listOf(7, 9), db.getAllLocations().map { it["user_id"] })
        db.clearAll()
        assertTrue(db.getAllLocations().isEmpty())
        assertTrue(shared.isOpen)
    }
}
