package app.ui;

/** The account's plan: a package, a device count, a named entry or the trial. */
public interface Plan {
}
