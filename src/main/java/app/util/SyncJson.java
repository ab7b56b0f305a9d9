/*
 * Serializes FileEntry objects into JSON arrays of create, delete and modify operations for sync.
 * Each method opens a Gson JsonWriter over a StringWriter and writes one object per entry through
 * writeCreate, writeDelete or writeModify. It then returns the buffered text. Every object gets a
 * fresh operation id, so serializing the same entry twice gives different ids. An IOException is
 * printed, and whatever was written before it is returned.
 */
package app.util;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import app.cloud.file.FileEntry;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.UUID;

public class SyncJson {

    /**
     * Wraps the single entry in a one-element array, the same shape as the list form.
     */
    public static String toCreateJson(FileEntry fileEntry ){
        StringWriter writer = new StringWriter();
        try {
            final JsonWriter jsonWriter = new Gson().newJsonWriter(writer)
                    .beginArray();
            writeCreate(jsonWriter, fileEntry);
            jsonWriter.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    /**
     * Writes entries in list order; an empty list gives '[]'.
     */
    public static String toCreateJson(List<FileEntry> fileEntries ){
        StringWriter writer = new StringWriter();
        try {
            final JsonWriter jsonWriter = new Gson().newJsonWriter(writer);

            jsonWriter.beginArray();
            for (FileEntry entry : fileEntries) {
                writeCreate(jsonWriter, entry);
            }
            jsonWriter.endArray();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    public static void writeCreate(JsonWriter writer, FileEntry entry) throws IOException {
        writer.beginObject();

        // A random UUID with its dashes removed, giving 32 hex characters.
        writer.name("_file_opt_id").value(UUID.randomUUID().toString().replace("-",""));
        writer.name("name").value(entry.getName());
        // A directory object holds only the id, name and action; a file object adds md5, size and
        // url, for example {'_file_opt_id':…, 'name':'a.txt', '_action':'file.create', 'md5':…,
        // 'size':10, 'url':…}.
        if( entry.isDir()){
            writer.name("_action").value("dir.create");
        }else{
            writer.name("_action").value("file.create");
            writer.name("md5").value(entry.getMd5());
            writer.name("size").value(entry.getSize());
            writer.name("url").value(entry.getUrl());
        }

        writer.endObject();
    }

    public static String toDeleteJson(FileEntry fileEntry ){
        StringWriter writer = new StringWriter();
        try {
            final JsonWriter jsonWriter = new Gson().newJsonWriter(writer)
                    .beginArray();
            // 单个条目按删除操作写出
            writeDelete(jsonWriter, fileEntry);
            jsonWriter.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    public static String toDeleteJson(List<FileEntry> fileEntries ){
        StringWriter writer = new StringWriter();
        try {
            final JsonWriter jsonWriter = new Gson().newJsonWriter(writer);

            jsonWriter.beginArray();
            for (FileEntry entry : fileEntries) {
                writeDelete(jsonWriter, entry);
            }
            jsonWriter.endArray();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    /**
     * Delete objects identify the entry by fid and carry its last operation time; no name is sent.
     */
    public static void writeDelete(JsonWriter writer, FileEntry entry) throws IOException {
        writer.beginObject();
        writer.name("_file_opt_id").value(UUID.randomUUID().toString().replace("-",""));
        writer.name("last_op_tm").value(entry.getOpTime());
        writer.name("fid").value(entry.getFid());
        if( entry.isDir()){
            writer.name("_action").value("dir.delete");
        }else{
            writer.name("_action").value("file.delete");
        }
        writer.endObject();
    }

    /**
     * Only files can be modified. A directory entry throws IllegalArgumentException, which reaches
     * the caller because this method catches only IOException.
     */
    public static String toModifyJson(List<FileEntry> fileEntries) {
        StringWriter writer = new StringWriter();
        try {
            final JsonWriter jsonWriter = new Gson().newJsonWriter(writer);

            jsonWriter.beginArray();
            for (FileEntry entry : fileEntries) {
                writeModify(jsonWriter, entry);
            }
            jsonWriter.endArray();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    public static void writeModify(JsonWriter writer, FileEntry entry) throws IOException {
        writer.beginObject();
        writer.name("_file_opt_id").value(UUID.randomUUID().toString().replace("-",""));
        writer.name("last_op_tm").value(entry.getOpTime());
        writer.name("fid").value(entry.getFid());
        writer.name("name").value(entry.getName());
        writer.name("md5").value(entry.getMd5());
        writer.name("size").value(entry.getSize());
        writer.name("url").value(entry.getUrl());
        // The check runs after the other fields are written, so the exception leaves the writer
        // partway through an object.
        if( entry.isDir()){
            throw new IllegalArgumentException("modify is just on file.");
        }else{
            writer.name("_action").value("file.modify");
        }
        writer.endObject();
    }

}
