/*
 * Separate copy for the sync model that reads the version name from the JSON key "vername".
 */
package com.obroria.model.sync;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VersionName {

    @Expose
    @SerializedName("vername")
    private String versionName;

    public String getVersionName() {
        return versionName;
    }

}
