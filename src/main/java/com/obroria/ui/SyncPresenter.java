/*
 * Builds the sync request from the installed packages and fixed account and filter values, shows
 * it to the SyncView, then posts it to AppUpdatesService and delivers the returned ApkList or the
 * error. Both steps share one CompositeDisposable, so stop cancels whichever is pending.
 */
package com.obroria.ui;

import android.content.Context;

import com.obroria.api.ApiClient;
import com.obroria.api.AppUpdatesService;
import com.obroria.model.sync.ApkList;
import com.obroria.model.sync.SyncRequest;
import com.obroria.util.DeviceInfo;

import io.reactivex.Single;

import java.util.Collections;

public class SyncPresenter {

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private AppUpdatesService api;

    private SyncView view;

    public SyncPresenter(SyncView view) {
        this.view = view;

        api = ApiClient.getRetrofit().create(AppUpdatesService.class);
    }

    public void sync() {
        // Single.just takes a finished value, so the request, including the installed-package
        // scan, is built on the calling thread before subscribeOn takes effect. view must also be
        // a Context, or the cast throws ClassCastException.
        disposables.add(Single.just(
                new SyncRequest("YOUR_APTOIDE_UID",
                        DeviceInfo.getInstalledApks((Context) view),
                        "YOUR_APTOIDE_UID",
                        8207L,
                        false,
                        "alpha,beta",
                        "system",
                        "bWF4U2RrPTIzJm1heFNjcmVlbj1ub3JtYWwmbWF4R2xlcz0zLjEmbXlDUFU9YXJtNjQtdjhhLGFybWVhYmktdjdhLGFybWVhYmkmbXlEZW5zaXR5PTY0MCZteUdMVGV4PUdMX09FU19jb21wcmVzc2VkX3BhbGV0dGVkX3RleHR1cmUsR0xfT0VTX2NvbXByZXNzZWRfRVRDMV9SR0I4X3RleHR1cmU",
                        Collections.singletonList(15L)))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(request -> onSyncSuccess(request)));
    }

    private void onSyncSuccess(SyncRequest request) throws Exception {
        // The view receives the request before the update call is sent.
        view.onSyncRequest(request);
        disposables.add(api.getAppUpdates(request)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(view::onApkList, view::onError));
    }

    /**
     * Clears both the request-building subscription and any update call started from it.
     */
    public void stop() {
        disposables.clear();
    }

    public interface SyncView {

        void onError(final Throwable throwable);

        void onApkList(final ApkList apkList);

        void onSyncRequest(final SyncRequest syncRequest);

    }

}
