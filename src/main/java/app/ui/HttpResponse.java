package app.ui;

/**
 * An immutable holder for an HTTP reply: its status code, the time of its Date header and its body.
 */
public final class HttpResponse {
    public final int code;
    public final long timestampMs;
    public final String body;

    public HttpResponse(int code, long timestampMs, String body) {
        this.code = code;
        this.body = body;
        this.timestampMs = timestampMs;
    }
}
