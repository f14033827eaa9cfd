/*
 * Gson model of the "hardware" object in FileInfo, holding a single sdk value that is null when
 * absent.
 */
package com.obroria.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SdkRequirement
{

    @Expose
    @SerializedName("sdk")
    private Long sdk;

    public Long getSdk()
    {
        return sdk;
    }
}
