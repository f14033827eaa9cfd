/*
 * Fetches app metadata over Retrofit and manages APK downloads through the shared Fetch instance
 * from CacheCleaner, reporting fetches, download starts and errors to one AppCallback. Metadata
 * calls run on the io scheduler and deliver on the main thread; their subscriptions live in a
 * CompositeDisposable that dispose clears. Downloads are tagged with their package name so
 * findDownloadsByTag can find them later, and countActiveDownloads summarizes the queue. Download
 * callbacks come from Fetch, not RxJava, so dispose does not stop them.
 */
package com.obroria.ui;

import com.obroria.api.ApiClient;
import com.obroria.api.AppMetaService;
import com.obroria.model.app.AppResponse;
import com.obroria.util.CacheCleaner;
import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;

import java.util.List;

public class AppRepository {

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Built from its own base URL rather than the ApiClient.getRetrofit() instance the other
     * loaders use.
     */
    private AppMetaService service = ApiClient.getRetrofitForUrl("https://ws2.aptoide.com/api/7/").create(AppMetaService.class);

    private AppCallback callback;

    public AppRepository(AppCallback callback) {
        this.callback = callback;
    }

    /**
     * Both lookups end in the same onAppFetched and onError, so the callback cannot tell which
     * lookup produced a result.
     */
    public void fetchApp(long id) {
        disposables.add(service.getAppMetaById(id)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(callback::onAppFetched, callback::onError));
    }

    public void fetchAppByPackage(String packageName) {
        disposables.add(service.getAppMetaByPackage(packageName)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(callback::onAppFetched, callback::onError));
    }

    public void download(String url, String packageName) {
        // Example: directory /d and package com.x give /d/com.x/com.x.apk. There is one file per
        // package, so a later download of the same package targets the same path.
        final String path = CacheCleaner.getDownloadDirectory() +
                "/" + packageName +
                "/" + packageName + ".apk";
        final Request request = new Request(url, path);
        // The tag is the package name, which findDownloadsByTag matches later.
        request.setTag(packageName);
        CacheCleaner.getFetch().enqueue(request,
                download -> onDownloadStarted(request, download),
                this::onDownloadError);
    }

    /**
     * Reports the id of the request built in download; the download argument Fetch passes in is
     * not used.
     */
    private void onDownloadStarted(Request request, Request download) {
        callback.onDownloadStarted(request.getId());
    }

    private void onDownloadError(Error error) {
        callback.onDownloadError(error.getThrowable());
    }

    public void cancelDownload(int id) {
        CacheCleaner.getFetch().cancel(id);
    }

    public void findDownloadsByTag(String tag, Func<Download> listener) {
        CacheCleaner.getFetch().getDownloads(list -> notifyMatchingDownload(tag, listener, list));
    }

    /**
     * Calls listener once for every download whose getTag() equals tag. Null entries and null getTag()
     * values are skipped.
     */
    private static void notifyMatchingDownload(String tag, Func<Download> listener, List<Download> list) {
        for (Download download : list) {
            if (download != null && download.getTag() != null && download.getTag().equals(tag)) {
                listener.call(download);
            }
        }
    }

    public void dispose() {
        disposables.clear();
    }

    public void countActiveDownloads(kotlin.jvm.functions.Function2<Integer, Integer, Boolean> counter) {
        CacheCleaner.getFetch().getDownloads(list -> countDownloads(counter, list));
    }

    /**
     * Example: statuses DOWNLOADING, QUEUED, COMPLETED give active 2 and downloading 1, since
     * DOWNLOADING counts in both. The Boolean that counter returns is ignored.
     */
    private static void countDownloads(kotlin.jvm.functions.Function2<Integer, Integer, Boolean> counter, List<Download> list) {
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

    public interface AppCallback {

        void onAppFetched(final AppResponse app);

        void onDownloadStarted(final int downloadId);

        void onDownloadError(final Throwable throwable);

        void onError(final Throwable throwable);
    }

}
