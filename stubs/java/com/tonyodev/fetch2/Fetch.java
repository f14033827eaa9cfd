// Stand-in for the Fetch download manager (com.tonyodev.fetch2), written for this app:
// downloads files over HTTP with OkHttp, a few at a time, and reports each download's states
// to the registered listeners on the main thread.
package com.tonyodev.fetch2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Keeps every download it was given until it is removed or deleted. Each one goes
 * ADDED, QUEUED, DOWNLOADING and then COMPLETED, FAILED or CANCELLED. Callbacks and listeners
 * are called on the main thread.
 */
public class Fetch {

    /** Progress is reported when the percent changes, and at least this often otherwise. */
    private static final long PROGRESS_INTERVAL_NANOS = 500_000_000L;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, DownloadInfo> downloads = new LinkedHashMap<>();
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    private final ThreadPoolExecutor executor;
    private long enqueued;

    private Fetch(int concurrentLimit) {
        // Transfers wait in a queue ordered by priority; at most concurrentLimit run at once.
        executor = new ThreadPoolExecutor(concurrentLimit, concurrentLimit, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, "fetch-download");
                    thread.setDaemon(true);
                    return thread;
                });
    }

    /**
     * Adds the request and queues its transfer. onSuccess gets the request first, and then the
     * listeners hear it added and queued. While a download with the same id is still added,
     * queued or downloading, onSuccess alone gets the request and that download goes on. A
     * finished download with the same id is replaced. onError is taken as the library takes it;
     * no request fails to enqueue here.
     */
    public Fetch enqueue(Request request, Func<Request> onSuccess, Func<Error> onError) {
        DownloadInfo info;
        Download added;
        Download queued;
        mainHandler.post(() -> onSuccess.call(request));
        synchronized (this) {
            DownloadInfo existing = downloads.get(request.getId());
            if (existing != null && isActive(existing.status)) {
                return this;
            }
            info = new DownloadInfo(request, enqueued++);
            downloads.put(info.getId(), info);
            added = info.copy();
            info.status = Status.QUEUED;
            queued = info.copy();
        }
        post(added, FetchListener::onAdded);
        post(queued, (listener, download) -> listener.onQueued(download, false));
        executor.execute(new Transfer(info));
        return this;
    }

    /**
     * Stops a download that has not finished yet; it stays known with status CANCELLED.
     */
    public Fetch cancel(int id) {
        DownloadInfo info;
        synchronized (this) {
            info = downloads.get(id);
            if (info == null || !isActive(info.status)) {
                return this;
            }
            info.status = Status.CANCELLED;
        }
        stopTransfer(info);
        post(info.copy(), FetchListener::onCancelled);
        return this;
    }

    /**
     * Forgets a download, stopping it if it runs. The file stays.
     */
    public Fetch remove(int id) {
        DownloadInfo info = forget(id, Status.REMOVED);
        if (info != null) {
            post(info.copy(), FetchListener::onRemoved);
        }
        return this;
    }

    /**
     * Forgets a download, stopping it if it runs, and deletes its file.
     */
    public Fetch delete(int id) {
        DownloadInfo info = forget(id, Status.DELETED);
        if (info != null) {
            new File(info.getFile()).delete();
            post(info.copy(), FetchListener::onDeleted);
        }
        return this;
    }

    /**
     * Deletes every download and its file.
     */
    public Fetch deleteAll() {
        List<Integer> ids;
        synchronized (this) {
            ids = new ArrayList<>(downloads.keySet());
        }
        for (int id : ids) {
            delete(id);
        }
        return this;
    }

    /**
     * Hands func a snapshot of every known download, in the order they were enqueued.
     */
    public Fetch getDownloads(Func<List<Download>> func) {
        List<Download> snapshot = new ArrayList<>();
        synchronized (this) {
            for (DownloadInfo info : downloads.values()) {
                snapshot.add(info.copy());
            }
        }
        mainHandler.post(() -> func.call(snapshot));
        return this;
    }

    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    public Fetch removeListener(FetchListener listener) {
        listeners.remove(listener);
        return this;
    }

    private static boolean isActive(Status status) {
        return status == Status.ADDED || status == Status.QUEUED || status == Status.DOWNLOADING;
    }

    private DownloadInfo forget(int id, Status status) {
        DownloadInfo info;
        synchronized (this) {
            info = downloads.remove(id);
            if (info == null) {
                return null;
            }
            info.status = status;
        }
        stopTransfer(info);
        return info;
    }

    private static void stopTransfer(DownloadInfo info) {
        Call call = info.call;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Moves the download to status if it is in one of from; returns a copy then, else null.
     */
    private synchronized Download change(DownloadInfo info, Status status, Status... from) {
        if (!Arrays.asList(from).contains(info.status)) {
            return null;
        }
        info.status = status;
        return info.copy();
    }

    /**
     * Runs on a download thread. A download cancelled, removed or deleted meanwhile is left as
     * it is, without further events.
     */
    private void transfer(DownloadInfo info) {
        Download started = change(info, Status.DOWNLOADING, Status.QUEUED);
        if (started == null) {
            return;
        }
        post(started, (listener, download) ->
                listener.onStarted(download, Collections.singletonList(blockOf(download)), 1));
        try {
            Call call = client.newCall(new okhttp3.Request.Builder().url(info.getUrl()).build());
            info.call = call;
            if (info.status != Status.DOWNLOADING) {
                return;
            }
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    fail(info, Error.REQUEST_NOT_SUCCESSFUL,
                            new IOException("HTTP " + response.code() + " for " + info.getUrl()));
                    return;
                }
                ResponseBody body = response.body();
                info.total = body.contentLength();
                OutputStream out;
                synchronized (this) {
                    // Checked under the lock, so that delete never races the file's creation.
                    if (info.status != Status.DOWNLOADING) {
                        return;
                    }
                    File file = new File(info.getFile());
                    File parent = file.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    out = new FileOutputStream(file);
                }
                try (InputStream in = body.byteStream(); OutputStream sink = out) {
                    if (!copy(info, in, sink)) {
                        return;
                    }
                }
            }
            if (info.total < 0) {
                info.total = info.downloaded;
            }
            Download completed = change(info, Status.COMPLETED, Status.DOWNLOADING);
            if (completed != null) {
                post(completed, FetchListener::onCompleted);
            }
        } catch (IOException | RuntimeException e) {
            fail(info, Error.UNKNOWN, e);
        }
    }

    /**
     * Streams the body to the file, reporting progress. False when the download was stopped.
     */
    private boolean copy(DownloadInfo info, InputStream in, OutputStream sink) throws IOException {
        byte[] buffer = new byte[8192];
        long begin = System.nanoTime();
        long lastReport = begin;
        int lastProgress = info.getProgress();
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (info.status != Status.DOWNLOADING) {
                return false;
            }
            sink.write(buffer, 0, read);
            info.downloaded += read;
            long now = System.nanoTime();
            if (info.getProgress() != lastProgress || now - lastReport >= PROGRESS_INTERVAL_NANOS) {
                lastProgress = info.getProgress();
                lastReport = now;
                reportProgress(info, now - begin);
            }
        }
        return info.status == Status.DOWNLOADING;
    }

    private void reportProgress(DownloadInfo info, long elapsedNanos) {
        Download snapshot = info.copy();
        long elapsedMillis = Math.max(1, elapsedNanos / 1_000_000);
        long bytesPerSecond = snapshot.getDownloaded() * 1000 / elapsedMillis;
        long eta = snapshot.getTotal() > 0 && bytesPerSecond > 0
                ? (snapshot.getTotal() - snapshot.getDownloaded()) * 1000 / bytesPerSecond
                : -1;
        post(snapshot, (listener, download) -> {
            listener.onProgress(download, eta, bytesPerSecond);
            listener.onDownloadBlockUpdated(download, blockOf(download), 1);
        });
    }

    private void fail(DownloadInfo info, Error error, Throwable throwable) {
        Download failed;
        synchronized (this) {
            // A transfer stopped by cancel, remove or delete fails with an IOException: not an error.
            if (info.status != Status.DOWNLOADING) {
                return;
            }
            info.error = error;
            info.status = Status.FAILED;
            failed = info.copy();
        }
        post(failed, (listener, download) -> listener.onError(download, error, throwable));
    }

    /**
     * Each file is fetched as one block, so the block's progress is the download's.
     */
    private static DownloadBlock blockOf(Download download) {
        return download::getProgress;
    }

    private void post(Download download, Event event) {
        mainHandler.post(() -> {
            for (FetchListener listener : listeners) {
                event.fire(listener, download);
            }
        });
    }

    private interface Event {

        void fire(FetchListener listener, Download download);

    }

    /**
     * A queued transfer; higher priorities first, then first enqueued first.
     */
    private final class Transfer implements Runnable, Comparable<Transfer> {

        private final DownloadInfo info;

        Transfer(DownloadInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            transfer(info);
        }

        @Override
        public int compareTo(Transfer other) {
            int byPriority = other.info.priority.compareTo(info.priority);
            return byPriority != 0 ? byPriority : Long.compare(info.sequence, other.info.sequence);
        }

    }

    public static class Builder {

        private int concurrentLimit = 1;

        /**
         * The context is taken as the library's builder takes it; this stand-in needs none.
         */
        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            concurrentLimit = limit;
            return this;
        }

        public Fetch build() {
            return new Fetch(concurrentLimit);
        }

    }

}
