/*
 * Represents one pending file or folder change and writes it as a single JSON object whose fields
 * depend on its operation type. A static table maps each type to an Action, and writeJson looks
 * the type up there, so the type must be one of the five registered. Each operation carries a
 * random id, which is written first, a retry counter, and the server result that is set once its
 * batch is answered.
 */
package app.upload.task;

import android.util.SparseArray;

import app.cloud.model.FileItem;
import app.cloud.model.FileOpResult;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class FileOperation implements JsonWritable {

    /**
     * Keyed by the int operation type; the five actions hold no state and are shared by every
     * operation.
     */
    public static final SparseArray<FileOperation.Action> ACTIONS = new SparseArray<>();

    static {
        ACTIONS.put(FileItem.OpType.DIR_CREATE, new FileOperation.Action.DirCreateAction());
        ACTIONS.put(FileItem.OpType.FILE_CREATE, new FileOperation.Action.FileCreateAction());
        ACTIONS.put(FileItem.OpType.DIR_DELETE, new FileOperation.Action.DirDeleteAction());
        ACTIONS.put(FileItem.OpType.FILE_DELETE, new FileOperation.Action.FileDeleteAction());
        ACTIONS.put(FileItem.OpType.FILE_MODIFY, new Action.ModifyAction());
    }

    /**
     * Starts at 0, so the first nextAttempt returns 1; being atomic, concurrent callers each get a
     * distinct number.
     */
    public AtomicInteger attempts = new AtomicInteger(0);

    public final FileInfo file;
    public final int type;
    public final String id;
    /**
     * Null until a server result is set; ConflictRenamer sets it back to null after renaming.
     */
    public FileOpResult response;

    public FileOperation(FileInfo file, int type) {
        this.file = file;
        this.type = type;
        // A random UUID with its hyphens removed, giving 32 hex characters that are unique per
        // instance.
        this.id = UUID.randomUUID().toString().replace("-", "");
    }

    public FileInfo getFile() {
        return file;
    }

    public void setResponse(FileOpResult response) {
        this.response = response;
    }

    @Override
    public void writeJson(JsonWriter writer) throws IOException {
        ACTIONS.get(type).writeAction(writer, this);
    }

    public FileOpResult getResponse() {
        return response;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public int nextAttempt() {
        return attempts.incrementAndGet();
    }

    public interface Action extends FileItem.OpType {

        void writeAction(JsonWriter writer, FileOperation op) throws IOException;

        /**
         * writeAction is final, so every object starts with _file_opt_id and subclasses can only
         * add fields inside that object.
         */
        abstract class BaseAction implements Action {
            @Override
            public final void writeAction(JsonWriter writer, FileOperation op) throws IOException {
                FileInfo file = op.getFile();
                writer.beginObject()
                        .name("_file_opt_id").value(op.getId());
                writeFields(writer, file);
                writer.endObject();
            }

            public abstract void writeFields(JsonWriter writer, FileInfo file) throws IOException;
        }

        /**
         * 提交文件夹创建
         */
        class DirCreateAction extends NameAction {
            @Override
            public void writeFields(JsonWriter writer, FileInfo file) throws IOException {
                super.writeFields(writer, file);
                writer.name("_action").value("dir.create");
            }
        }

        /**
         * 提交文件
         */
        class FileCreateAction extends NameAction {
            /**
             * Calling super first puts name before _action, giving
             * {"_file_opt_id":…,"name":…,"_action":"file.create","md5":…,"size":…,"url":…}.
             */
            @Override
            public void writeFields(JsonWriter writer, FileInfo file) throws IOException {
                super.writeFields(writer, file);
                writer.name("_action").value("file.create");
                writer.name("md5").value(file.getMd5());
                writer.name("size").value(file.getSize());
                writer.name("url").value(file.getUrl());
            }
        }

        /**
         * 提交文件删除
         */
        class FileDeleteAction extends TimeIdAction {
            @Override
            public void writeFields(JsonWriter writer, FileInfo file) throws IOException {
                super.writeFields(writer, file);
                writer.name("_action").value("file.delete");
            }
        }

        /**
         * Extends BaseAction directly and writes last_op_tm, fid, name, md5, size and url itself,
         * combining the fields of the time/id and create forms.
         */
        class ModifyAction extends BaseAction {
            @Override
            public void writeFields(JsonWriter writer, FileInfo file) throws IOException {
                writer.name("_action").value("file.modify");
                writer.name("last_op_tm").value(file.getOpTime());
                writer.name("fid").value(file.getFid());
                writer.name("name").value(file.getName());
                writer.name("md5").value(file.getMd5());
                writer.name("size").value(file.getSize());
                writer.name("url").value(file.getUrl());
            }
        }

        /**
         * 提交文件夹删除
         */
        class DirDeleteAction extends TimeIdAction {
            @Override
            public void writeFields(JsonWriter writer, FileInfo file) throws IOException {
                super.writeFields(writer, file);
                writer.name("_action").value("dir.delete");
            }
        }

        class NameAction extends BaseAction {
            @Override
            public void writeFields(JsonWriter writer, FileInfo file) throws IOException {
                writer.name("name").value(file.getName());
            }
        }
        /**
         * The delete actions identify their entry by fid and last operation time, not by name.
         */
        class TimeIdAction extends BaseAction {
            @Override
            public void writeFields(JsonWriter writer, FileInfo file) throws IOException {
                writer.name("last_op_tm").value(file.getOpTime());
                writer.name("fid").value(file.getFid());
            }
        }

    }
}
