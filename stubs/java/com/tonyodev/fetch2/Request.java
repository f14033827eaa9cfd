// Stand-in for the Fetch download manager (com.tonyodev.fetch2), written for this app:
// what to download (a URL) and where to put it (a file path).
package com.tonyodev.fetch2;

public class Request {

    private final String url;
    private final String file;
    private final int id;
    private String tag;
    private Priority priority = Priority.NORMAL;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
        this.id = url.hashCode() * 31 + file.hashCode();
    }

    /**
     * The same url and file always give the same id.
     */
    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

}
