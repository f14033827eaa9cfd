/*
 * Gson model of one entry in an update-check reply, with id, name, package, size, icon and a
 * nested version name.
 */
package com.obroria.model.sync;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppSummary {

    @Expose
    @SerializedName("file")
    private VersionName file;

    @Expose
    @SerializedName("icon")
    private String icon;

    /**
     * id and size are boxed Long, so a missing key leaves null rather than 0, and unboxing such a
     * value throws NullPointerException.
     */
    @Expose
    @SerializedName("id")
    private Long id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("package")
    private String packageName;

    @Expose
    @SerializedName("size")
    private Long size;

    public VersionName getFile() {
        return file;
    }

    public String getIcon() {
        return icon;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Long getSize() {
        return size;
    }

}
