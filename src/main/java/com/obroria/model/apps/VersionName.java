/*
 * Reads an app file's version name from the JSON key "vername"; it stays null when the key is
 * absent.
 */
package com.obroria.model.apps;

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
