/*
 * Top-level getMeta response: the app's details sit under the "data" key and are null when that
 * key is missing.
 */
package com.obroria.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppResponse
{
    @Expose
    @SerializedName("data")
    private AppDetails data;

    public AppDetails getData()
    {
        return data;
    }
}
