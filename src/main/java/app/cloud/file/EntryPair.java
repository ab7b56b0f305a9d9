/*
 * Pairs a FileEntry with the FileOpResult it came from, as a holder whose two final fields are set
 * only in the constructor.
 */
package app.cloud.file;

import app.cloud.model.FileOpResult;

public class EntryPair {
    public final FileEntry entry;
    public final FileOpResult source;

    public EntryPair(FileEntry entry, FileOpResult source) {
        this.entry = entry;
        this.source = source;
    }

    public FileEntry getEntry() {
        return entry;
    }

    public FileOpResult getSource() {
        return source;
    }
}
