/*
 * Outer Gson envelope holding the "datalist" object, whose "list" carries the app entries that
 * loaders hand to their views.
 */
package com.obroria.model.apps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataListWrapper {

    @Expose
    @SerializedName("datalist")
    private ListWrapper dataList;

    public ListWrapper getDataList() {
        return dataList;
    }

}
