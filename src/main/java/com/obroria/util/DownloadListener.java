/*
 * Adapts Fetch's FetchListener with no-op bodies. A subclass overrides only the callbacks it needs
 * and can be registered through CacheCleaner.addListener, which passes it on to the app's one
 * Fetch instance.
 */
package com.obroria.util;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2core.DownloadBlock;

import java.util.List;

/**
 * Empty bodies for every FetchListener method, so a listener overrides only the ones it needs.
 */
public abstract class DownloadListener implements FetchListener {

    @Override
    public void onQueued(Download download, boolean waitingOnNetwork) {

    }

    @Override
    public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {

    }

    @Override
    public void onAdded(Download download) {

    }

    @Override
    public void onCancelled(Download download) {

    }

    @Override
    public void onDeleted(Download download) {

    }

    @Override
    public void onPaused(Download download) {

    }

    @Override
    public void onRemoved(Download download) {

    }

    @Override
    public void onResumed(Download download) {

    }

    @Override
    public void onWaitingNetwork(Download download) {

    }

    @Override
    public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks) {

    }

    /**
     * Empty, so a listener that only tracks progress need not handle completion; override it to
     * act when a download finishes.
     */
    @Override
    public void onCompleted(Download download) {

    }

    /**
     * Errors are ignored unless a subclass overrides this.
     */
    @Override
    public void onError(Download download, Error error, Throwable throwable) {

    }

    @Override
    public void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {

    }

}
