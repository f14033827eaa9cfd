/*
 * Checks a server for a newer version of the running app and downloads the update APK through the
 * shared Fetch instance. checkUpdate compares the server's version code with the installed one and
 * reports the result along with the download link. downloadUpdate then enqueues that link at high
 * priority and adds a listener that waits for that download's completion or error. The id Fetch
 * assigns at enqueue is kept in downloadId, which links the enqueue callback to the listener's
 * events. The callback must also be a Context, since the package name and version code are read
 * through it.
 */
package com.obroria.ui;

import android.content.Context;

import com.obroria.api.ApiClient;
import com.obroria.api.UpdateService;
import com.obroria.model.UpdateInfo;
import com.obroria.util.CacheCleaner;
import com.obroria.util.DeviceInfo;
import com.obroria.util.Logger;
import com.obroria.util.DownloadListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import java.util.List;

public class UpdateChecker {

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private UpdateService api;

    UpdateCallback callback;
    /**
     * Starts at 0 and holds the id of the latest update download once its enqueue callback runs;
     * each listener compares event ids against it.
     */
    int downloadId;

    public UpdateChecker(UpdateCallback callback) {
        this.callback = callback;
        api = ApiClient.getRetrofitForUrl("https://obroria.com/").create(UpdateService.class);
    }

    public void checkUpdate() {
        disposables.add(api.getUpdateInfo()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(this::onUpdateResponse, callback::onError));
    }

    public void downloadUpdate(String link) {
        // A null or empty link enqueues nothing and goes straight to onDownloadError.
        if (link != null && !link.isEmpty()) {
            String packageName = ((Context) callback).getPackageName();
            // Example: directory /d and package com.x give /d/com.x/com.x.apk, the same path
            // AppRepository.download builds for that package.
            String path = CacheCleaner.getDownloadDirectory() + "/" + packageName + "/" + packageName + ".apk";
            Request request = new Request(link, path);
            request.setTag(packageName);
            request.setPriority(Priority.HIGH);
            CacheCleaner.getFetch().enqueue(request,
                    download -> onUpdateDownloadStarted(request, download),
                    this::onUpdateDownloadError);

            // Reacts only to events of the update download enqueued above, and is dropped once it
            // completes, fails or is removed.
            DownloadListener listener = new DownloadListener() {

                @Override
                public void onCompleted(Download download) {
                    try {
                        Logger.log("Download tag: " + download.getTag());
                        // Compares ids, not getTag() values, so only the download recorded in
                        // downloadId reaches the callback.
                        if (download.getId() == downloadId) {
                            Logger.info(this, "Download with tag " + download.getTag() + " was successful.");
                            // Inside the listener, this is the listener itself, so only this
                            // update listener is removed before the callback gets the path.
                            CacheCleaner.getFetch().removeListener(this);
                            callback.onDownloadComplete(path);
                        }
                    } catch (NullPointerException e) {
                        Logger.info(this, "Error comparing tags of downloads.", e);
                    }
                }

                @Override
                public void onError(Download download, Error error, Throwable throwable) {
                    try {
                        if (download.getId() == downloadId) {
                            CacheCleaner.getFetch().removeListener(this);
                            callback.onDownloadError(throwable);
                        }
                    } catch (NullPointerException e) {
                        Logger.info(this, "Error comparing tags of downloads.", e);
                    }
                }

                @Override
                public void onRemoved(Download download) {
                    // When the update download is removed, the listener is dropped and the
                    // callback gets no completion or error.
                    if (download.getId() == downloadId) {
                        CacheCleaner.getFetch().removeListener(this);
                    }
                }

                @Override
                public void onStarted(Download download, List<? extends DownloadBlock> blocks, int totalBlocks) {
                    try {
                        // The enqueue callback has already reported the start to callback.
                        if (download.getId() == downloadId) {
                            Logger.log("Downloading update started.");
                        }
                    } catch (NullPointerException e) {
                        Logger.info(this, "Error comparing tags of downloads.", e);
                    }
                }
            };
            CacheCleaner.getFetch().addListener(listener);
        } else {
            callback.onDownloadError(new Throwable("Provided link is null or empty."));
        }
    }

    private void onUpdateDownloadStarted(Request request, Request download) {
        // Stores the request's id for the listener's comparisons and reports the download's id to
        // the callback.
        downloadId = request.getId();
        Logger.log("Download. id: " + download.getId() + "\n" + download.getFile());
        callback.onDownloadStarted(download.getId());
    }

    private void onUpdateDownloadError(Error error) {
        callback.onDownloadError(error.getThrowable());
    }

    /**
     * Works for any Fetch download id, not only the update download.
     */
    public void removeDownload(int id) {
        CacheCleaner.getFetch().remove(id);
        Logger.info(this, "Removed download with id: " + id);
    }

    private void onUpdateResponse(UpdateInfo info) throws Exception {
        // The comparison is strictly greater: server 12 against installed 11 gives true, and 12
        // against 12 gives false. The link is passed on either way.
        boolean available = info.getVersionCode() > DeviceInfo.getVersionCode((Context) callback);
        callback.onUpdateAvailable(available, info.getLink());
    }

    /**
     * onError reports only a failed update check; download failures from enqueue, from the
     * listener or from an empty link all go to onDownloadError.
     */
    public interface UpdateCallback {

        void onUpdateAvailable(final boolean available, final String downloadLink);

        void onDownloadStarted(final int downloadId);

        void onDownloadComplete(final String path);

        void onDownloadError(final Throwable throwable);

        void onError(final Throwable throwable);
    }

}
