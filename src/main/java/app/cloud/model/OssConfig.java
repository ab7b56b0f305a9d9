/*
 * Holds storage settings parsed by Gson: bucket name, directory, endpoint, a token expiry number
 * and a nested credentials object. The outer keys are lowercase or snake case, while the
 * credential keys are capitalized. Gson matches each name exactly, so a reply with other casing
 * leaves those fields null.
 */
package app.cloud.model;

import com.google.gson.annotations.SerializedName;

public final class OssConfig {
    @SerializedName("bucketName")
    public String bucketName;
    @SerializedName("dir")
    public String dir;
    @SerializedName("endpoint")
    public String endpoint;
    @SerializedName("credentials")
    public OssCredentials credentials;
    @SerializedName("token_expire")
    public long tokenExpire;

    public String getBucketName() {
        return bucketName;
    }

    public OssCredentials getCredentials() {
        return credentials;
    }

    public String getDir() {
        return dir;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public long getTokenExpire() {
        return tokenExpire;
    }

    /**
     * Groups the access key id, secret and security token; getCredentials returns null when the
     * reply has no credentials object.
     */
    public static final class OssCredentials {
        @SerializedName("AccessKeyId")
        public String accessKeyId;
        @SerializedName("AccessKeySecret")
        public String accessKeySecret;
        @SerializedName("SecurityToken")
        public String securityToken;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public String getSecurityToken() {
            return securityToken;
        }
    }
}
