/*
 * Plain holder for one download's id, status, display name and package name, with no serialization
 * annotations.
 */
package com.obroria.model.download;

/**
 * Holds one download's state. Only status can change after construction.
 */
public class DownloadEntry {

    /**
     * The fields are package-private, so classes in the same package can change any of them
     * directly, not only status through setStatus.
     */
    Long id;
    Integer status;
    String name;
    String packageName;

    public DownloadEntry(Long id, Integer status, String name, String packageName) {
        this.id = id;
        this.status = status;
        this.name = name;
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }

}
