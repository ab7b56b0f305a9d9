/*
 * A concrete DataResponse whose generic payload type is fixed to DownloadQuota.
 */
package app.net.response;

import app.cloud.api.DataResponse;
import app.cloud.model.DownloadQuota;

public class ReduceFlowData extends DataResponse<DownloadQuota> {
}
