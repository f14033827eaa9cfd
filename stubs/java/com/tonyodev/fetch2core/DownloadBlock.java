// Stand-in for the Fetch download manager (com.tonyodev.fetch2core), written for this app:
// a part of a download. This stand-in fetches each file as a single block.
package com.tonyodev.fetch2core;

/**
 * One block of a download and how far it has got.
 */
public interface DownloadBlock {

    /**
     * Percent of the block downloaded, 0..100, or -1 while its size is unknown.
     */
    int getProgress();

}
