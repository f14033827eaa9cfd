/*
 * Reads the download list of the shared Fetch instance and reports it either whole to a
 * DownloadsCallback or as two counts to a counter. Both reads are asynchronous: the result arrives
 * through the function Fetch invokes with the list.
 */
package com.obroria.ui;

import com.obroria.util.CacheCleaner;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Status;

import java.util.List;

public class DownloadStatusTracker {

    private DownloadsCallback callback;

    public DownloadStatusTracker(DownloadsCallback callback) {
        this.callback = callback;
    }

    public void trackDownloads() {
        CacheCleaner.getFetch().getDownloads(callback::onDownloads);
    }

    public void trackCounts(kotlin.jvm.functions.Function2<Integer, Integer, Boolean> counter) {
        CacheCleaner.getFetch().getDownloads(list -> countDownloadsByState(counter, list));
    }

    /**
     * Queued and downloading items count as active, and only downloading ones count as
     * downloading; an empty list gives 0 and 0.
     */
    private static void countDownloadsByState(kotlin.jvm.functions.Function2<Integer, Integer, Boolean> counter, List<Download> list) {
        int active = 0;
        int downloading = 0;
        for (int i = 0; i < list.size(); i++) {
            Status status = list.get(i).getStatus();
            if (status == Status.DOWNLOADING || status == Status.QUEUED) {
                active++;
            }
            if (status == Status.DOWNLOADING) {
                downloading++;
            }
        }
        counter.invoke(active, downloading);
    }

    public interface DownloadsCallback {

        void onDownloads(final List<Download> downloads);

    }

}
