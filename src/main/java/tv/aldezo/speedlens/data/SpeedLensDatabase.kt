/*
 * Creates the SQLite schema for measurements and provides cursor helpers for nullable text and
 * real columns. The table mirrors MeasurementEntity field by field, with enums stored as text. Any
 * version change drops and recreates the table, so stored rows are lost on upgrade.
 */
package tv.aldezo.speedlens.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SpeedLensDatabase(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE measurements (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                created_at_millis INTEGER NOT NULL,
                mode TEXT NOT NULL,
                speed_value REAL NOT NULL,
                speed_unit TEXT NOT NULL,
                distance_meters REAL NOT NULL,
                elapsed_seconds REAL NOT NULL,
                confidence TEXT NOT NULL,
                fps_used REAL,
                direction TEXT NOT NULL,
                note TEXT NOT NULL DEFAULT '',
                thumbnail_path TEXT,
                video_uri TEXT
            )
            """.trimIndent(),
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Dropping first keeps onCreate from failing on an existing table; no rows are migrated.
        db.execSQL("DROP TABLE IF EXISTS measurements")
        onCreate(db)
    }

    companion object {
        private const val DB_NAME = "speed_lens.db"
        private const val DB_VERSION = 1
    }
}

/**
 * Throws IllegalArgumentException if the column is absent, and returns null for SQL NULL.
 */
internal fun Cursor.takeString(column: String): String? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getString(index)
}

/**
 * Checking isNull first keeps a NULL value apart from a stored number.
 */
internal fun Cursor.takeDouble(column: String): Double? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getDouble(index)
}
