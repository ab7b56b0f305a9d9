/*
 * Turns file operations into a JSON array string in which each operation writes its own object
 * through its registered action.
 */
package app.upload.task;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

public class FileOperationJson {

    public static String toJson(FileOperation op) {
        return toJson(Collections.singletonList(op));
    }

    /**
     * An empty list gives "[]"; on an IOException the trace is printed and the text written so far
     * is returned.
     */
    public static String toJson(List<FileOperation> op) {
        StringWriter writer = new StringWriter();
        try {
            Gson gson = new Gson();
            JsonWriter jsonWriter = gson.newJsonWriter(writer);
            jsonWriter.beginArray();
            for (FileOperation item : op) {
                item.writeJson(jsonWriter);
            }
            jsonWriter.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }
}
