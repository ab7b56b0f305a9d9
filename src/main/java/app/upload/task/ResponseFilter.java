/*
 * Keeps only directory operations whose server response has error code 1001; operations without a
 * response are dropped.
 */
package app.upload.task;

import app.cloud.model.FileOpResult;

import rx.functions.Func1;

public final class ResponseFilter implements Func1<FileOperation, Boolean> {
    @Override
    public Boolean call(FileOperation op) {
        FileOpResult response = op.getResponse();
        FileInfo file = op.getFile();
        return file.isDirectory() && response != null && response.getErrno() == 1001;
    }
}
