/*
 * Carries a server error's status code, message and error key; AuthCallback checks the key.
 */
package app.ui;

public final class ServerException extends Exception {
    public final int status;
    /** Error key, such as CODE_TOO_SOON. */
    public final String errorName;

    public ServerException(int status, String message, String errorName) {
        super(message);
        this.status = status;
        this.errorName = errorName;
    }
}
