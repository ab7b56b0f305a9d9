/*
 * A concrete DataResponse whose generic payload type is fixed to UserInfo.
 */
package app.net.response;

import app.cloud.api.DataResponse;
import app.cloud.model.UserInfo;

public class LoginData extends DataResponse<UserInfo> {
}
