package com.obroria.ui;

import com.obroria.api.ApiClient;
import com.obroria.api.AppMetaService;
import com.obroria.model.app.AppResponse;
import com.obroria.util.CacheCleaner;
import com.tonyodev.a.m;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;

import java.util.List;

/**
 * Fetches app metadata and starts, cancels and inspects downloads, reporting results to one
 * AppCallback.
 */
public class AppRepository {

    private io.b.b.a_2 disposables = new io.b.b.a_2();
    /**
     * Built from an explicit base URL, unlike the other loaders, which call getRetrofit().
     */
    private AppMetaService service = ApiClient.getRetrofitForUrl("https://ws2.aptoide.com/api/7/").a(AppMetaService.class);

    private AppCallback callback;

    public AppRepository(AppCallback callback) {
        this.callback = callback;
    }

    public void fetchApp(long id) {
        disposables.a(service.getAppMetaById(id)
                .b(io.b.h.a_2.c())
                .a(io.b.a.b.a_2.a())
                .a(callback::onAppFetched, callback::onError));
    }

    public void fetchAppByPackage(String packageName) {
        disposables.a(service.getAppMetaByPackage(packageName)
                .b(io.b.h.a_2.c())
                .a(io.b.a.b.a_2.a())
                .a(callback::onAppFetched, callback::onError));
    }

    /**
     * The file goes to <download dir>/<package>/<package>.apk, e.g.
     * ".../com.example/com.example.apk". Every download of the same package targets the same path.
     */
    public void download(String url, String packageName) {
        final String path = CacheCleaner.getDownloadDirectory() +
                "/" + packageName +
                "/" + packageName + ".apk";
        final Request request = new Request(url, path);
        request.a(packageName);
        CacheCleaner.getFetch().a(request,
                download -> onDownloadStarted(request, download),
                this::onDownloadError);
    }

    /**
     * The callback receives the id of the request built in download, not an id read from the
     * second argument.
     */
    private void onDownloadStarted(Request request, Request download) {
        callback.onDownloadStarted(request.a());
    }

    private void onDownloadError(Error error) {
        callback.onDownloadError(error.b());
    }

    public void cancelDownload(int id) {
        CacheCleaner.getFetch().d(id);
    }

    public void findDownloadsByTag(String tag, m<Download> listener) {
        CacheCleaner.getFetch().a(list -> notifyMatchingDownload(tag, listener, list));
    }

    /**
     * Calls listener once for every download whose p() equals tag. Null entries and null p()
     * values are skipped.
     */
    private static void notifyMatchingDownload(String tag, m listener, List list) {
        for (Download download : (List<Download>) list) {
            if (download != null && download.p() != null && download.p().equals(tag)) {
                listener.call(download);
            }
        }
    }

    public void dispose() {
        disposables.a();
    }

    public void countActiveDownloads(a.d.a.c_2<Integer, Integer, Boolean> counter) {
        CacheCleaner.getFetch().a(list -> countDownloads(counter, list));
    }

    /**
     * active counts downloading plus queued, so it is never below downloading. E.g. 2 downloading
     * and 3 queued give (5, 2).
     */
    private static void countDownloads(a.d.a.c_2 counter, List list) {
        int active = 0;
        int downloading = 0;
        for (int i = 0; i < list.size(); i++) {
            Status status = ((Download) list.get(i)).j();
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
