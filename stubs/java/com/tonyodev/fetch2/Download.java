// Stand-in for the Fetch download manager (com.tonyodev.fetch2), written for this app:
// a download as the manager reports it.
package com.tonyodev.fetch2;

public interface Download {

    int getId();

    String getTag();

    String getUrl();

    String getFile();

    Status getStatus();

    /**
     * Percent downloaded, 0..100, or -1 while the size is unknown.
     */
    int getProgress();

    long getDownloaded();

    /**
     * Size in bytes, or -1 while unknown.
     */
    long getTotal();

    Error getError();

}
