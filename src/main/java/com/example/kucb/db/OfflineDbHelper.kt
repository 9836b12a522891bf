/*
 * Holds location fixes in a local SQLite table and hands them back later. Callers add rows with
 * insertLocation, read them all in id order with getAllLocations, then remove rows one by one with
 * deleteById or all at once with clearAll. Each call gets its database handle on demand through
 * SQLiteOpenHelper, which runs onCreate on first use and onUpgrade when DATABASE_VERSION rises.
 */
package com.example.kucb.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class OfflineDbHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "offline_locations.db"
        /**
         * Raising this value makes onUpgrade drop the table, so every stored row is lost.
         */
        const val DATABASE_VERSION = 1

        const val TABLE_NAME = "offline_locations"

        const val COL_ID = "id"
        const val COL_USER_ID = "user_id"
        const val COL_LAT = "latitude"
        const val COL_LNG = "longitude"
        const val COL_ACC = "accuracy"
        /**
         * created_at is stored as TEXT exactly as the caller passes it; reads are ordered by id,
         * not by this column.
         */
        const val COL_TIME = "created_at"
    }

    // Crée la table dans la DB si elle n'existe pas
    override fun onCreate(db: SQLiteDatabase) {
        val CREATE_TABLE = """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_USER_ID INTEGER NOT NULL,
                $COL_LAT REAL NOT NULL,
                $COL_LNG REAL NOT NULL,
                $COL_ACC REAL NOT NULL,
                $COL_TIME TEXT NOT NULL
            )
        """.trimIndent()

        db.execSQL(CREATE_TABLE)
    }

    // Recrée la table si la version de DB change
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Dropping first is what applies a new schema, since CREATE TABLE IF NOT EXISTS alone
        // would leave the old table as it is.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    // Stores one location row in the table
    fun insertLocation(userId: Int, lat: Double, lng: Double, acc: Float, time: String) {
        val cv = ContentValues().apply {
            put(COL_USER_ID, userId)
            put(COL_LAT, lat)
            put(COL_LNG, lng)
            put(COL_ACC, acc)
            put(COL_TIME, time)
        }
        // AUTOINCREMENT means ids are not reused, even after deleteById or clearAll, so later rows
        // sort after earlier ones.
        writableDatabase.insert(TABLE_NAME, null, cv)
    }

    // Returns every stored row as a map, oldest id first
    fun getAllLocations(): List<Map<String, Any>> {
        val list = mutableListOf<Map<String, Any>>()

        // Sorting by id gives insertion order: rows inserted as 1, 2, 3 come back as 1, 2, 3, even
        // if other rows were deleted in between.
        val cursor = readableDatabase.rawQuery(
            "SELECT * FROM $TABLE_NAME ORDER BY $COL_ID ASC",
            null
        )
        cursor.use { c ->
            // Loop through each row while moving to the next record
            while (c.moveToNext()) {
                // Map keys match the column names, and accuracy is read back as a Float to match
                // insertLocation's parameter.
                list.add(
                    mapOf(
                        "id" to c.getInt(c.getColumnIndexOrThrow(COL_ID)),
                        "user_id" to c.getInt(c.getColumnIndexOrThrow(COL_USER_ID)),
                        "latitude" to c.getDouble(c.getColumnIndexOrThrow(COL_LAT)),
                        "longitude" to c.getDouble(c.getColumnIndexOrThrow(COL_LNG)),
                        "accuracy" to c.getFloat(c.getColumnIndexOrThrow(COL_ACC)),
                        "created_at" to c.getString(c.getColumnIndexOrThrow(COL_TIME))
                    )
                )
            }
        }

        return list
    }

    // Delete one record by its id
    fun deleteById(id: Int) {
        // The id is bound as a string argument; deleting an id that is not stored changes nothing.
        writableDatabase.delete(TABLE_NAME, "$COL_ID=?", arrayOf(id.toString()))
    }

    // Empty the entire table
    fun clearAll() {
        // A null where clause deletes every row, but with AUTOINCREMENT the id counter is not
        // reset.
        writableDatabase.delete(TABLE_NAME, null, null)
    }
}
