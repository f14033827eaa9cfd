// Stand-in for the Fetch download manager (com.tonyodev.fetch2), written for this app:
// the order in which queued requests are started.
package com.tonyodev.fetch2;

/**
 * Queued requests of a higher priority start first; equal ones start in the order enqueued.
 */
public enum Priority {

    LOW,
    NORMAL,
    HIGH

}
