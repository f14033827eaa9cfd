/*
 * Gson model of an app's developer with name, website and email. Each field stays null when its
 * key is absent from the JSON.
 */
package com.obroria.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Developer
{
    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("website")
    private String website;

    @Expose
    @SerializedName("email")
    private String email;

    public String getName()
    {
        return name;
    }

    public String getWebsite()
    {
        return website;
    }

    public String getEmail()
    {
        return email;
    }
}
