/*
 * A final DataResponse whose generic payload type is fixed to FileListPage.
 */
package app.net.response;

import app.cloud.api.DataResponse;
import app.cloud.model.FileListPage;

public final class FileListData extends DataResponse<FileListPage> {
}
