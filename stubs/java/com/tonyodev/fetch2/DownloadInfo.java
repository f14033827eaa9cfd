// Stand-in for the Fetch download manager (com.tonyodev.fetch2), written for this app:
// the manager's own record of one download, handed to callers as a Download.
package com.tonyodev.fetch2;

import okhttp3.Call;

/**
 * Live state of one download. Callers only ever see copies, taken when an event happens.
 */
final class DownloadInfo implements Download {

    private final int id;
    private final String url;
    private final String file;
    private final String tag;
    final Priority priority;
    /** Order of enqueueing, so that equal priorities start first come, first served. */
    final long sequence;

    volatile Status status = Status.ADDED;
    volatile long downloaded;
    volatile long total = -1;
    volatile Error error = Error.NONE;
    /** The transfer in flight, kept so that it can be cancelled. */
    volatile Call call;

    DownloadInfo(Request request, long sequence) {
        this(request.getId(), request.getUrl(), request.getFile(), request.getTag(),
                request.getPriority(), sequence);
    }

    private DownloadInfo(int id, String url, String file, String tag, Priority priority, long sequence) {
        this.id = id;
        this.url = url;
        this.file = file;
        this.tag = tag;
        this.priority = priority;
        this.sequence = sequence;
    }

    DownloadInfo copy() {
        DownloadInfo copy = new DownloadInfo(id, url, file, tag, priority, sequence);
        copy.status = status;
        copy.downloaded = downloaded;
        copy.total = total;
        copy.error = error;
        return copy;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getFile() {
        return file;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public int getProgress() {
        if (status == Status.COMPLETED) {
            return 100;
        }
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }

    @Override
    public long getDownloaded() {
        return downloaded;
    }

    @Override
    public long getTotal() {
        return total;
    }

    @Override
    public Error getError() {
        return error;
    }

}
