package com.obroria.util;

import android.content.Context;

import com.obroria.ObroriaApp;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;

import java.io.File;

/**
 * Hands on the app's one download manager and clears the downloads with their files.
 */
public class CacheCleaner {

    private static CacheCleaner instance;

    public static CacheCleaner getInstance() {
        if (instance == null) {
            instance = new CacheCleaner();
        }
        return instance;
    }

    /**
     * The download manager built by ObroriaApp.
     */
    public static Fetch getFetch() {
        return ObroriaApp.getFetch();
    }

    /**
     * Downloads go to <this directory>/<package>/<package>.apk. It lies in the app's external files
     * directory, or in its internal one when there is no external storage.
     */
    public static String getDownloadDirectory() {
        Context context = ObroriaApp.getInstance();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "downloads").getAbsolutePath();
    }

    public void addListener(FetchListener listener) {
        getFetch().addListener(listener);
    }

    public void removeListener(FetchListener listener) {
        getFetch().removeListener(listener);
    }

    /**
     * Forgets the download and deletes its file.
     */
    public void delete(int id) {
        getFetch().delete(id);
    }

    /**
     * Drops every download with its file, then whatever else is left in the download directory.
     */
    public void clear() {
        getFetch().deleteAll();
        deleteContents(new File(getDownloadDirectory()));
    }

    private static void deleteContents(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }

}
