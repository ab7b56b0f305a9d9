/*
 * Converts a FileItem into ContentValues by reflection, writing each declared field marked with
 * @ColumnName under that annotation's column name. CONVERTERS, filled once in the static block,
 * chooses a FieldWriter by the field's exact class. Only long, Long, String, boolean and Boolean
 * fields are written; fields of other types are left out without notice. After the fields, the
 * current user's uid and a p_fid of -1 are always added, which needs PrefsManager.init to have
 * run.
 */
package app.util;

import android.content.ContentValues;

import app.db.ColumnName;
import app.cloud.model.FileItem;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class EntityValues {

    public static final Map<Type, FieldWriter> CONVERTERS;

    /**
     * Reads only the runtime class's own declared fields, not inherited ones. A field that throws
     * IllegalAccessException is printed and skipped, and the remaining fields are still written.
     * Because uid and p_fid are put last, they overwrite any annotated field mapped to those
     * column names.
     */
    public static ContentValues toContentValues(FileItem entry){
        ContentValues values = new ContentValues();
        for (Field field : entry.getClass().getDeclaredFields()) {
            field.setAccessible(true);

            Class<?> type = field.getType();
            ColumnName annotation = field.getAnnotation(ColumnName.class);
            if(annotation == null){
                continue;
            }

            try {
                FieldWriter writer = CONVERTERS.get(type);
                if (writer != null) {
                    writer.write(entry, field, annotation.value(), values);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        values.put("uid", PrefsManager.getInstance().getUid());
        values.put("p_fid", -1);
        return values;
    }

    static {
        CONVERTERS = new HashMap<>();
        CONVERTERS.put(long.class, new FieldWriter() {
            @Override
            public void write(Object entry, Field field, String columnName, ContentValues values) throws IllegalAccessException {
                values.put(columnName, field.getLong(entry));
            }
        });

        CONVERTERS.put(Long.class, new FieldWriter() {
            @Override
            public void write(Object entry, Field field, String columnName, ContentValues values) throws IllegalAccessException {
                values.put(columnName, (Long) field.get(entry));
            }
        });

        CONVERTERS.put(String.class, new FieldWriter() {
            @Override
            public void write(Object entry, Field field, String columnName, ContentValues values) throws IllegalAccessException {
                values.put(columnName, (String)field.get(entry));
            }
        });

        CONVERTERS.put(boolean.class, new FieldWriter() {
            @Override
            public void write(Object entry, Field field, String columnName, ContentValues values) throws IllegalAccessException {
                // Booleans are stored as the integers 1 and 0.
                values.put(columnName, field.getBoolean(entry) ? 1 : 0);
            }
        });

        CONVERTERS.put(Boolean.class, new FieldWriter() {
            @Override
            public void write(Object entry, Field field, String columnName, ContentValues values) throws IllegalAccessException {
                Boolean value = (Boolean) field.get(entry);
                // A null Boolean becomes a null column value rather than 0.
                values.put(columnName, value == null ? null : value ? 1 : 0);
            }
        });

    }

    /**
     * Receives the source object, the reflected field and the column name, and puts the field's
     * value into values; IllegalAccessException is left for the caller to handle.
     */
    public interface FieldWriter{
        void write(Object entry, Field field, String columnName, ContentValues values) throws IllegalAccessException;
    }


}
