package com.obroria.model.download;

/**
 * Holds one download's state. Only progress can change after construction.
 */
public class DownloadEntry {

    /**
     * Boxed types, so any of these fields may be null.
     */
    Long id;
    Integer progress;
    String name;
    String packageName;

    public DownloadEntry(Long id, Integer progress, String name, String packageName) {
        this.id = id;
        this.progress = progress;
        this.name = name;
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public Integer getProgress() {
        return progress;
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }

}
