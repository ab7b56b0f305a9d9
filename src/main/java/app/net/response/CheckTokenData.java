/*
 * A concrete DataResponse whose generic payload type is fixed to LevelInfo.
 */
package app.net.response;

import app.cloud.api.DataResponse;
import app.cloud.model.LevelInfo;

public class CheckTokenData extends DataResponse<LevelInfo> {
}
