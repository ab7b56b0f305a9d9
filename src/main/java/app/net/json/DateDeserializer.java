/*
 * A Gson deserializer that turns a JSON value into a Date, first as a yyyy-MM-dd string and then
 * as epoch milliseconds, and returns null when neither works.
 */
package app.net.json;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateDeserializer implements JsonDeserializer<Date> {
    /**
     * Keeps one formatter per thread, because SimpleDateFormat holds mutable parse state.
     */
    public final ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<SimpleDateFormat>() {
        @NonNull
        @Override
        public SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        }
    };

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json != null) {
            try {
                final String date = json.getAsString();
                final SimpleDateFormat format = dateFormatHolder.get();
                if (format != null) {
                    return format.parse(date);
                }
            } catch (Exception e) {
                // do nothing
            }
            // Fallback: a number such as 1000 reads as the string "1000", fails the dashed
            // pattern, and ends up here as one second after the epoch.
            try {
                final long date = json.getAsLong();
                return new Date(date);
            } catch (Exception e) {
                // do nothing
            }
        }
        return null;
    }
}
