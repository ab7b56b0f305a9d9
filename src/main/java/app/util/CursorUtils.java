/*
 * Reads typed values from an Android Cursor by column index or by column name, and writes the
 * current row to the debug log. Name lookups go through Cursor.getColumnIndex, which returns -1
 * for an unknown column. The index overloads map -1 to a default: false, 0, 0f, 0L or an empty
 * string. Values come from the cursor's current row, so the caller must move the cursor onto a row
 * first.
 */
package app.util;

import android.database.Cursor;

import java.util.Arrays;

public class CursorUtils {

    /**
     * Any nonzero integer counts as true, so a stored 2 gives true; a missing column gives false.
     */
    public static  boolean   getBoolean(Cursor cursor, int columnIndex) {
        return columnIndex != -1 && cursor.getInt(columnIndex) != 0 ;
    }

    public static  boolean   getBoolean(Cursor cursor, String columnName) {
        return getBoolean(cursor, cursor.getColumnIndex(columnName));
    }

    public static  float   getFloat(Cursor cursor, int columnIndex) {
        return columnIndex != -1 ? cursor.getFloat(columnIndex) : 0f ;
    }
    public static  float   getFloat(Cursor cursor, String columnName) {
        return getFloat(cursor, cursor.getColumnIndex(columnName));
    }

    public static  int   getInt(Cursor cursor, int columnIndex) {
        return columnIndex != -1 ? cursor.getInt(columnIndex) : 0 ;
    }
    public static  int   getInt(Cursor cursor, String columnName) {
        return getInt(cursor, cursor.getColumnIndex(columnName));
    }

    public static  long   getLong(Cursor cursor, int columnIndex) {
        return columnIndex != -1 ? cursor.getLong(columnIndex) : 0L;
    }
    public static  long   getLong(Cursor cursor, String columnName) {
        return getLong(cursor, cursor.getColumnIndex(columnName));
    }

    /**
     * The empty string stands only for a missing column; a present column holding NULL returns
     * whatever Cursor.getString gives for it.
     */
    public static String getString(Cursor cursor, int columnIndex) {
        return columnIndex != -1 ? cursor.getString(columnIndex) : "";
    }

    public static String getString(Cursor cursor, String columnName) {
        return getString(cursor, cursor.getColumnIndex(columnName));
    }




    /**
     * Logs one 'name:value' line per column of the current row through Logger.logLong, which
     * writes only when debug logging is on for the tag. Blobs print as a byte list. An
     * unrecognized column type throws IllegalArgumentException, which stops the dump partway
     * through the row.
     */
    public static void logCursor(Cursor c) {
        for (int i = 0; i < c.getColumnCount(); i++) {
            StringBuilder sb = new StringBuilder();
            String columnName = c.getColumnName(i);
            sb.append(columnName).append(":");
            int type = c.getType(i);
            switch (type) {
                case Cursor.FIELD_TYPE_NULL:
                    sb.append("NULL");
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    sb.append(c.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    sb.append(Arrays.toString(c.getBlob(i)));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    sb.append(c.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    sb.append(c.getFloat(i));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown type:" + type);
            }

            Logger.logLong("Cursor", "column: " + sb.toString());
        }
    }
}
