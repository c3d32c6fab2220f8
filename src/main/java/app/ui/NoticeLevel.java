/*
 * Lists three notice severities: error, info and confirmation.
 */
package app.ui;

public enum NoticeLevel {
   ERROR,
   INFO,
   CONFIRMATION;
}
