/*
 * Checked exception that wraps a cause with a non-null location string; a null location fails at
 * construction.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class LocatedException extends Exception {
    public final String location;

    public LocatedException(String location, Exception exception) {
        super(exception);
        Intrinsics.checkNotNullParameter(location, "location");
        this.location = location;
    }
}
