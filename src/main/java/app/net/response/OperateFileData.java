/*
 * A final DataResponse whose payload is a list of FileOpResult.
 */
package app.net.response;

import app.cloud.api.DataResponse;
import app.cloud.model.FileOpResult;

import java.util.List;

public final class OperateFileData extends DataResponse<List<FileOpResult>> {
}
