/*
 * A final DataResponse whose generic payload type is fixed to VipInfo.
 */
package app.net.response;

import app.cloud.api.DataResponse;
import app.cloud.model.VipInfo;

public final class UserLimitData extends DataResponse<VipInfo> {
}
