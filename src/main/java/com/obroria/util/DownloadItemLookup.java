package com.obroria.util;

import com.obroria.model.download.DownloadEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's record of its downloads, by fetch id. Kept for the life of the process.
 */
public class DownloadItemLookup {

    private static final Map<Long, DownloadEntry> entries = new HashMap<>();

    /**
     * Replaces any entry already recorded under id.
     */
    public static void put(Long id, DownloadEntry entry) {
        entries.put(id, entry);
    }

    /**
     * Null when nothing is recorded under id.
     */
    public static DownloadEntry get(int id) {
        return entries.get((long) id);
    }

}
