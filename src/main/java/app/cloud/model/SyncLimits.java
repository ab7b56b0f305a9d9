/*
 * Holds sync limits parsed by Gson: report and withhold ceilings, delete and operate counts, a
 * force-full-list value and a list of bucket entries. Each BucketInfo records its own creation
 * second, which it adds to its relative expire_time to give an expiry moment.
 */
package app.cloud.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class SyncLimits {
    @SerializedName("max_file_down_report")
    public long maxFileDownReport;
    @SerializedName("max_file_upload_report")
    public long maxFileUploadReport;
    @SerializedName("max_file_down_withhold")
    public long maxFileDownWithhold;
    @SerializedName("force_sync_all_list")
    public long forceSyncAllList;
    @SerializedName("max_delete_file")
    public long maxDeleteFile;
    @SerializedName("max_operate_file")
    public long maxOperateFile;
    @SerializedName("bucket_info")
    public ArrayList<BucketInfo> bucketInfo;

    public ArrayList<BucketInfo> getBucketInfo() {
        return bucketInfo;
    }

    public long getForceSyncAllList() {
        return forceSyncAllList;
    }

    public long getMaxDeleteFile() {
        return maxDeleteFile;
    }

    public long getMaxFileDownReport() {
        return maxFileDownReport;
    }

    public long getMaxFileDownWithhold() {
        return maxFileDownWithhold;
    }

    public long getMaxFileUploadReport() {
        return maxFileUploadReport;
    }

    public long getMaxOperateFile() {
        return maxOperateFile;
    }

    public static final class BucketInfo {
        @SerializedName("url_key")
        public String urlKey;
        @SerializedName("cnd_domain")
        public String cndDomain;
        @SerializedName("expire_time")
        public long expireTime;
        @SerializedName("bucket")
        public String bucket;
        /**
         * Taken from the clock, in seconds, when the object is constructed, so entries built at
         * different moments get different bases.
         */
        public final long createTime = System.currentTimeMillis() / 1000L;

        public String getBucket() {
            return bucket;
        }

        public String getCndDomain() {
            return cndDomain;
        }

        /**
         * Adds expire_time to the creation second: an entry built at second 1000 with expire_time
         * 3600 returns 4600.
         */
        public long getExpiryTime() {
            return expireTime + createTime;
        }

        public String getUrlKey() {
            return urlKey;
        }
    }
}
