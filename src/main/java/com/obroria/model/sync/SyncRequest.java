/*
 * Gson body of the update-sync call: the installed packages plus account, version, filter and
 * store values. All of them are fixed at construction, and only the package list can be read back.
 */
package com.obroria.model.sync;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncRequest {

    @SerializedName("apks_data")
    private List<InstalledApk> apksData;

    @SerializedName("aptoide_uid")
    private String aptoideUid;

    @SerializedName("aptoide_vercode")
    private Long aptoideVercode;

    @Expose
    private Boolean enabled;

    @SerializedName("not_apk_tags")
    private String notApkTags;

    @SerializedName("not_package_tags")
    private String notPackageTags;

    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    private String id;

    @SerializedName("store_ids")
    private List<Long> storeIds;


    public SyncRequest(String id, List<InstalledApk> apksData, String aptoideUid, Long aptoideVercode, Boolean enabled,
                       String notApkTags, String notPackageTags, String token, List<Long> storeIds) {
        this.id = id;
        this.apksData = apksData;
        this.aptoideUid = aptoideUid;
        this.aptoideVercode = aptoideVercode;
        this.enabled = enabled;
        this.notApkTags = notApkTags;
        this.notPackageTags = notPackageTags;
        this.token = token;
        this.storeIds = storeIds;
    }

    public List<InstalledApk> getApksData() {
        return apksData;
    }

}
