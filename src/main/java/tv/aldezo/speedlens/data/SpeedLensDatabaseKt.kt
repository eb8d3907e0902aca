@file:JvmName("SpeedLensDatabaseKt")

package tv.aldezo.speedlens.data

import android.database.Cursor

/**
 * Throws if the column is missing; SQL NULL comes back as null rather than a default value.
 */
internal fun Cursor.takeString(column: String): String? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getString(index)
}

internal fun Cursor.takeDouble(column: String): Double? {
    val index = getColumnIndexOrThrow(column)
    return if (isNull(index)) null else getDouble(index)
}
