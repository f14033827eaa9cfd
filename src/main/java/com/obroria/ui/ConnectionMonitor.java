/*
 * Watches network state and a one-shot connectivity check from AppUtils, and reports both to a
 * ConnectionCallback. start subscribes to the ongoing state stream and observeConnectivity to the
 * check. Each goes into its own CompositeDisposable, so stopObserving and stopStream can end them
 * separately, and close ends both.
 */
package com.obroria.ui;

import android.content.Context;

import com.obroria.util.AppUtils;
import com.obroria.util.Logger;

import io.reactivex.Observable;
import io.reactivex.Single;

public class ConnectionMonitor {

    private Single<Boolean> connectivity;
    private Observable<Boolean> networkState;

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private io.reactivex.disposables.CompositeDisposable streamDisposables = new io.reactivex.disposables.CompositeDisposable();

    private ConnectionCallback callback;

    public ConnectionMonitor(Context context, ConnectionCallback callback) {
        this.callback = callback;
        // Both sources are created once here; every start or observeConnectivity call subscribes
        // to them again and adds one more subscription.
        networkState = AppUtils.observeNetworkState(context);
        connectivity = AppUtils.checkConnectivity(context);
    }

    /**
     * An error on the state stream is reported through onStreamState(false), not through
     * onConnected.
     */
    private void onConnectivityError(Throwable throwable) throws Exception {
        callback.onStreamState(false);
    }

    public void start() {
        disposables.add(networkState
                .subscribe(callback::onConnected, this::onConnectivityError));

    }

    public void observeConnectivity() {
        streamDisposables.add(connectivity
                .subscribe(callback::onStreamState));
    }

    public void stopObserving() {
        disposables.clear();
    }

    public void stopStream() {
        streamDisposables.clear();
    }

    public void close() {
        try {
            stopObserving();
            stopStream();
        } catch (Exception e) {
            Logger.warn(this, "Couldn't close stream.", e);
        }
    }

    public interface ConnectionCallback {

        void onConnected(final boolean online);

        void onStreamState(final boolean online);

    }

}
