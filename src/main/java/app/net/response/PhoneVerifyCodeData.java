/*
 * A concrete DataResponse whose generic payload type is fixed to EmptyResponse.
 */
package app.net.response;

import app.cloud.api.DataResponse;
import app.cloud.model.EmptyResponse;

public class PhoneVerifyCodeData extends DataResponse<EmptyResponse> {
}
