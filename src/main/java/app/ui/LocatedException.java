package app.ui;

import s.f_2;

/**
 * Keeps the cause and records where the failure happened.
 */
public final class LocatedException extends Exception {
    public final String location;

    public LocatedException(String location, Exception exception) {
        super(exception);
        f_2.e(location, "location");
        this.location = location;
    }
}
