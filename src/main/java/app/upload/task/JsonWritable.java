/*
 * Lets an object write itself as one JSON value onto a shared writer.
 */
package app.upload.task;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public interface JsonWritable {
    void writeJson(JsonWriter writer) throws IOException;
}
