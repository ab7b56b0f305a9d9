/*
 * Names, by its _id, the download row that a task is created for.
 */
package app.download;

/**
 * The row a download task runs for.
 */
public class TaskSpec {
    public final long id;

    public TaskSpec(long id) {
        this.id = id;
    }
}
