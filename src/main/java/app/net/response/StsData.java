/*
 * A final DataResponse whose generic payload type is fixed to OssConfig.
 */
package app.net.response;

import app.cloud.api.DataResponse;
import app.cloud.model.OssConfig;

public final class StsData extends DataResponse<OssConfig> {
}
