/*
 * A concrete DataResponse whose generic payload type is fixed to UpdateInfo.
 */
package app.net.response;

import app.cloud.api.DataResponse;
import app.cloud.model.UpdateInfo;

public class CheckUpdateData extends DataResponse<UpdateInfo> {
}
