/*
 * Gson model of the update-check reply: the "list" array is read into app summaries, and it is
 * null if the key is missing.
 */
package com.obroria.model.sync;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ApkList {

    @Expose
    @SerializedName("list")
    private List<AppSummary> list;

    public List<AppSummary> getList() {
        return list;
    }

}
