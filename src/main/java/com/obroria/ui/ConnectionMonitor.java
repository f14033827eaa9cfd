package com.obroria.ui;

import android.content.Context;

import com.obroria.util.AppUtils;
import com.obroria.util.Logger;

import io.b.e_2;
import io.b.i_2;

public class ConnectionMonitor {

    private i_2<Boolean> connectivity;
    private e_2<Boolean> networkState;

    private io.b.b.a_2 disposables = new io.b.b.a_2();
    /**
     * Separate containers, so either stream can be stopped without ending the other.
     */
    private io.b.b.a_2 streamDisposables = new io.b.b.a_2();

    private ConnectionCallback callback;

    /**
     * Both sources are created here but are subscribed only in start and observeConnectivity.
     */
    public ConnectionMonitor(Context context, ConnectionCallback callback) {
        this.callback = callback;
        networkState = AppUtils.observeNetworkState(context);
        connectivity = AppUtils.checkConnectivity(context);
    }

    /**
     * An error in the network-state stream is reported as offline through onStreamState, not
     * through onConnected.
     */
    private void onConnectivityError(Throwable throwable) throws Exception {
        callback.onStreamState(false);
    }

    public void start() {
        disposables.a(networkState
                .a(callback::onConnected, this::onConnectivityError));

    }

    public void observeConnectivity() {
        streamDisposables.a(connectivity
                .a((io.b.d.d<Boolean>) callback::onStreamState));
    }

    public void stopObserving() {
        disposables.a();
    }

    public void stopStream() {
        streamDisposables.a();
    }

    /**
     * Stops both streams. A failure is logged rather than thrown.
     */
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
