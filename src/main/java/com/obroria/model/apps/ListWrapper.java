package com.obroria.model.apps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model class to abstract the fetched model list.
 */
public class ListWrapper {

    @Expose
    @SerializedName("list")
    private List<AppItem> list;

    /**
     * Null when the "list" key is absent from the response.
     */
    public List<AppItem> getList() {
        return list;
    }

}
