/*
 * A final DataResponse whose generic payload type is fixed to SyncLimits.
 */
package app.net.response;

import app.cloud.api.DataResponse;
import app.cloud.model.SyncLimits;

public final class GlobalConfigData extends DataResponse<SyncLimits> {
}
