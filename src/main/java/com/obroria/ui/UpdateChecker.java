package com.obroria.ui;

import android.content.Context;

import com.obroria.api.ApiClient;
import com.obroria.api.UpdateService;
import com.obroria.model.UpdateInfo;
import com.obroria.util.CacheCleaner;
import com.obroria.util.DeviceInfo;
import com.obroria.util.Logger;
import com.tonyodev.a.c_2;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import java.util.List;

/**
 * Checks for a newer build of this app and downloads it. callback must also be a Context, because
 * the package name and version code are read from it.
 */
public class UpdateChecker {

    private io.b.b.a_2 disposables = new io.b.b.a_2();
    private UpdateService api;

    UpdateCallback callback;
    /**
     * Set only after the enqueue succeeds. Until then the listener compares event ids against the
     * previous value, which is 0 at first.
     */
    int downloadId;

    public UpdateChecker(UpdateCallback callback) {
        this.callback = callback;
        api = ApiClient.getRetrofitForUrl("https://obroria.com/").a(UpdateService.class);
    }

    public void checkUpdate() {
        disposables.a(api.getUpdateInfo()
                .a(io.b.a.b.a_2.a())
                .b(io.b.h.a_2.b())
                .a(this::onUpdateResponse, callback::onError));
    }

    public void downloadUpdate(String link) {
        if (link != null && !link.isEmpty()) {
            // Throws ClassCastException if callback is not a Context.
            String packageName = ((Context) callback).getPackageName();
            // Uses the same <download dir>/<package>/<package>.apk layout as
            // AppRepository.download.
            String path = CacheCleaner.getDownloadDirectory() + "/" + packageName + "/" + packageName + ".apk";
            Request request = new Request(link, path);
            request.a(packageName);
            request.a(Priority.HIGH);
            CacheCleaner.getFetch().a(request,
                    download -> onUpdateDownloadStarted(request, download),
                    this::onUpdateDownloadError);

            // Reacts only to events of the update download enqueued above
            DownloadListenerAdapter listener = new DownloadListenerAdapter() {

                @Override
                public void a(Download download) {
                    try {
                        Logger.log("Download tag: " + download.p());
                        // Compares ids, not p() values, so only the download recorded in
                        // downloadId reaches the callback.
                        if (download.a() == downloadId) {
                            Logger.info(this, "Download with tag " + download.p() + " was successful.");
                            callback.onDownloadComplete(path);
                        }
                    } catch (NullPointerException e) {
                        Logger.info(this, "Error comparing tags of downloads.", e);
                    }
                }

                @Override
                public void a(Download download, Error error, Throwable throwable) {
                    try {
                        if (download.a() == downloadId) {
                            callback.onDownloadError(throwable);
                        }
                    } catch (NullPointerException e) {
                        Logger.info(this, "Error comparing tags of downloads.", e);
                    }
                }

                @Override
                public void a(Download download, List<? extends c_2> blocks, int totalBlocks) {
                    try {
                        if (download.a() == downloadId) {
                            Logger.log("Downloading update started.");
                            callback.onDownloadStarted(download.a());
                        }
                    } catch (NullPointerException e) {
                        Logger.info(this, "Error comparing tags of downloads.", e);
                    }
                }
            };
            CacheCleaner.getFetch().a(listener);
        } else {
            // A null or empty link is reported through onDownloadError, and nothing is enqueued.
            callback.onDownloadError(new Throwable("Provided link is null or empty."));
        }
    }

    private void onUpdateDownloadStarted(Request request, Request download) {
        // Records the enqueued request's id, which the listener uses to pick out this download.
        downloadId = request.a();
        Logger.log("Download. id: " + download.a() + "\n" + download.c());
        callback.onDownloadStarted(download.a());
    }

    private void onUpdateDownloadError(Error error) {
        callback.onDownloadError(error.b());
    }

    public void removeDownload(int id) {
        CacheCleaner.getFetch().c(id);
        Logger.info(this, "Removed download with id: " + id);
    }

    private void onUpdateResponse(UpdateInfo info) throws Exception {
        // Strictly greater, so an equal version code reports no update.
        boolean available = info.getVersionCode() > DeviceInfo.getVersionCode((Context) callback);
        callback.onUpdateAvailable(available, info.getLink());
    }

    public interface UpdateCallback {

        void onUpdateAvailable(final boolean available, final String downloadLink);

        void onDownloadStarted(final int downloadId);

        void onDownloadComplete(final String path);

        void onDownloadError(final Throwable throwable);

        void onError(final Throwable throwable);
    }

    /**
     * Empty bodies for every FetchListener method, so the anonymous listener overrides only the
     * three it needs.
     */
    abstract class DownloadListenerAdapter implements FetchListener {

        @Override
        public void a(Download download, boolean waitingOnNetwork) {

        }

        @Override
        public void a(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {

        }

        @Override
        public void b(Download download) {

        }

        @Override
        public void c(Download download) {

        }

        @Override
        public void d(Download download) {

        }

        @Override
        public void e(Download download) {

        }

        @Override
        public void f(Download download) {

        }

        @Override
        public void g(Download download) {

        }

        @Override
        public void h(Download download) {

        }

        @Override
        public void a(Download download, c_2 downloadBlock, int totalBlocks) {

        }

    }

}
