/*
 * Describes one installed package for the sync request. Package, signature and version code are
 * serialized, while the label and icon exist only for display.
 */
package com.obroria.model.sync;

import android.graphics.drawable.Drawable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InstalledApk {

    @Expose
    @SerializedName("package")
    private String packageName;

    @Expose
    @SerializedName("signature")
    private String signature;

    @Expose
    @SerializedName("vercode")
    private Long versionCode;

    /**
     * transient keeps label and icon out of Gson output and input; they stay null until setLabel
     * and setIcon are called.
     */
    private transient String label;
    private transient Drawable icon;

    public InstalledApk(String packageName, String signature, Long versionCode) {
        this.packageName = packageName;
        this.signature = signature;
        this.versionCode = versionCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

}
