/*
 * Routes view clicks to one of several actions picked by kind. Kind 0 runs the scanner's host
 * callback unless the scanner is paused, kind 1 stops the scanner, and any other kind invokes
 * target as a Function0.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // target must have the type that kind expects; a mismatch throws ClassCastException only
        // when the click happens.
        switch (this.kind) {
            case 0:
                QrScanner qrScanner = (QrScanner) this.target;
                if (!qrScanner.paused) {
                    qrScanner.host.invoke();
                    return;
                }
                return;
            case 1:
                ((QrScanner) this.target).stop();
                return;
            default:
                ((kotlin.jvm.functions.Function0) this.target).invoke();
                return;
        }
    }
}
