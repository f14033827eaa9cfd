// Stand-in for the Fetch download manager (com.tonyodev.fetch2), written for this app:
// why a request or download failed.
package com.tonyodev.fetch2;

public enum Error {

    NONE(0),
    UNKNOWN(-1),
    REQUEST_NOT_SUCCESSFUL(1);

    private final int value;

    Error(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A new throwable naming this error, for callers that pass errors on as throwables.
     */
    public Throwable getThrowable() {
        return new Exception("Download error: " + name());
    }

}
