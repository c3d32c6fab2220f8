/*
 * Stops the owning QrScanner whenever the dialog this listener is attached to is cancelled.
 */
package app.ui;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final QrScanner owner;

    public DialogCancelListener(QrScanner owner) { this.owner = owner; }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.owner.stop();
    }
}
