package model;

/**
 * The update download's result: first is the file (or the mirror it came from), second the hex
 * SHA-256 of what was read.
 */
public class DownloadResult extends common.Notice {
    public DownloadResult(Object first, Object second) {
        super(first, second);
    }

    public DownloadResult(Object first, Object second, int tag) {
        super(first, second, tag);
    }
}
