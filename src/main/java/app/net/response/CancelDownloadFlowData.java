/*
 * A concrete DataResponse whose generic payload type is fixed to ResultCode.
 */
package app.net.response;

import app.cloud.api.DataResponse;
import app.cloud.model.ResultCode;

public class CancelDownloadFlowData extends DataResponse<ResultCode> {
}
