/*
 * A concrete DataResponse whose generic payload type is fixed to String.
 */
package app.net.response;

import app.cloud.api.DataResponse;

public class CaptchaData extends DataResponse<String> {
}
