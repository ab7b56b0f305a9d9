/*
 * A concrete DataResponse whose generic payload type is fixed to IdName.
 */
package app.net.response;

import app.cloud.api.DataResponse;
import app.cloud.model.IdName;

public class UserDownFlowData extends DataResponse<IdName> {
}
