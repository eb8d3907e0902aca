/*
 * Persists measurements in the SQLite table from SpeedLensDatabase and reads them back as
 * MeasurementEntity values. save maps each field to its column, recent queries newest first with a
 * row limit and rebuilds entities from the cursor, and clear deletes the rows. Enums are stored by
 * name, so renaming a MeasurementMode, SpeedUnit or Confidence constant makes valueOf throw for
 * older rows.
 */
package tv.aldezo.speedlens.data

import android.content.ContentValues
import android.content.Context

import tv.aldezo.speedlens.measurement.MeasurementMode
import tv.aldezo.speedlens.measurement.SpeedUnit
import tv.aldezo.speedlens.tracking.Confidence

class SqliteMeasurementRepository(
    context: Context,
) : MeasurementRepository {
    /**
     * Using the application context keeps the helper from holding a shorter-lived context such as
     * an Activity.
     */
    private val dbHelper = SpeedLensDatabase(context.applicationContext)

    override fun save(entity: MeasurementEntity): Long {
        // The entity's id is not written, so SQLite's AUTOINCREMENT assigns it.
        val values = ContentValues().apply {
            put("created_at_millis", entity.createdAtMillis)
            put("mode", entity.mode.name)
            put("speed_value", entity.speedValue)
            put("speed_unit", entity.speedUnit.name)
            put("distance_meters", entity.distanceMeters)
            put("elapsed_seconds", entity.elapsedSeconds)
            put("confidence", entity.confidence.name)
            // A null fpsUsed, thumbnailPath or videoUri is stored as SQL NULL.
            put("fps_used", entity.fpsUsed)
            put("direction", entity.direction)
            put("note", entity.note)
            put("thumbnail_path", entity.thumbnailPath)
            put("video_uri", entity.videoUri)
        }
        // Returns the new row id, or -1 if the insert fails.
        return dbHelper.writableDatabase.insert("measurements", null, values)
    }

    override fun recent(limit: Int): List<MeasurementEntity> {
        val rows = mutableListOf<MeasurementEntity>()
        // The limit goes in as SQL LIMIT text; callers that omit it get 100 from the interface
        // default.
        dbHelper.readableDatabase.query(
            "measurements",
            null,
            null,
            null,
            null,
            null,
            "created_at_millis DESC",
            limit.toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Nullable columns go through takeDouble and takeString so NULL stays null; the
                // rest are read directly because the schema marks them NOT NULL.
                rows += MeasurementEntity(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    createdAtMillis = cursor.getLong(cursor.getColumnIndexOrThrow("created_at_millis")),
                    mode = MeasurementMode.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("mode"))),
                    speedValue = cursor.getDouble(cursor.getColumnIndexOrThrow("speed_value")),
                    speedUnit = SpeedUnit.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("speed_unit"))),
                    distanceMeters = cursor.getDouble(cursor.getColumnIndexOrThrow("distance_meters")),
                    elapsedSeconds = cursor.getDouble(cursor.getColumnIndexOrThrow("elapsed_seconds")),
                    confidence = Confidence.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("confidence"))),
                    fpsUsed = cursor.takeDouble("fps_used"),
                    direction = cursor.getString(cursor.getColumnIndexOrThrow("direction")),
                    note = cursor.getString(cursor.getColumnIndexOrThrow("note")),
                    thumbnailPath = cursor.takeString("thumbnail_path"),
                    videoUri = cursor.takeString("video_uri"),
                )
            }
        }
        return rows
    }

    override fun clear() {
        // A null where clause removes every row, but AUTOINCREMENT ids keep counting, unlike the
        // in-memory repository.
        dbHelper.writableDatabase.delete("measurements", null, null)
    }
}
