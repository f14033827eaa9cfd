// Stand-in for the Fetch download manager (com.tonyodev.fetch2core), written for this app:
// the one-method callback through which results are handed back.
package com.tonyodev.fetch2core;

/**
 * Receives one result, always on the main thread.
 */
public interface Func<T> {

    void call(T result);

}
