/*
 * Sets up a password-change form dialog when it is shown, because that is when its positive and
 * negative buttons can be fetched. It sizes the save button to fit its longest label. It then
 * creates three flags (saving, sendingCode, codeMode) and passes the same instances to every
 * listener it builds, so they all share one form state. If the forgot button already exists, it
 * gets a submit listener. Each input gets a text watcher and an enter-key listener that target the
 * save button. The save button gets its click handler last, once its enabled state has been set.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FormDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final LinearLayout errorBanner;
    public final ArrayList fieldViews;
    public final MainActivity activity;
    public final ArrayList inputs;
    public final int attempt;
    public final TextView errorText;
    public final TextView codeSentView;
    public final EditText codeInput;
    public final EditText newPasswordInput;
    public final EditText confirmPasswordInput;
    public final EditText currentPasswordInput;
    /**
     * These are mutable holders shared with the listeners built in onShow, so a button or label
     * placed in them later is visible to those listeners.
     */
    public final ObjectRef forgotButtonRef;
    public final ObjectRef currentLabelRef;
    public final boolean hasPassword;

    public FormDialogListener(AlertDialog dialog, MainActivity activity, ObjectRef forgotButtonRef, ArrayList inputs, EditText codeInput, EditText currentPasswordInput, boolean hasPassword, EditText newPasswordInput, EditText confirmPasswordInput, int attempt, ObjectRef currentLabelRef, LinearLayout errorBanner, TextView codeSentView, TextView errorText, ArrayList fieldViews) {
        this.dialog = dialog;
        this.activity = activity;
        this.forgotButtonRef = forgotButtonRef;
        this.inputs = inputs;
        this.codeInput = codeInput;
        this.currentPasswordInput = currentPasswordInput;
        this.hasPassword = hasPassword;
        this.newPasswordInput = newPasswordInput;
        this.confirmPasswordInput = confirmPasswordInput;
        this.attempt = attempt;
        this.currentLabelRef = currentLabelRef;
        this.errorBanner = errorBanner;
        this.codeSentView = codeSentView;
        this.errorText = errorText;
        this.fieldViews = fieldViews;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        final AlertDialog alertDialog = dialog;
        MainActivity mainActivity = activity;
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Size the save button so it fits the wider of its two labels
        Iterator labels = ArraysKt.asList(new String[]{mainActivity.getString(R.string.save), mainActivity.getString(R.string.saving)}).iterator();
        // This guards the max-of loop against an empty list, which cannot happen with the
        // two-element array above.
        if (!labels.hasNext()) {
            throw new NoSuchElementException();
        }
        float measureText = button.getPaint().measureText((String) labels.next());
        while (labels.hasNext()) {
            measureText = Math.max(measureText, button.getPaint().measureText((String) labels.next()));
        }
        // The width is rounded up to whole pixels. For example, labels measuring 41.3 and 48.7 px
        // give 49, and the minimum width is 49 plus both paddings, so switching between the save
        // and saving labels does not shrink the button below the wider one.
        int textWidth = (int) (float) Math.ceil(measureText);
        button.setMinWidth(button.getPaddingRight() + button.getPaddingLeft() + textWidth);
        // These holders are passed to the submit listener, every text watcher and the click
        // handler, so they read and write the same flags.
        final BooleanRef saving = new BooleanRef();
        final BooleanRef sendingCode = new BooleanRef();
        final BooleanRef codeMode = new BooleanRef();
        Button forgotButton = (Button) forgotButtonRef.element;
        if (forgotButton != null) {
            // forgotButtonRef may still be empty here, in which case no submit listener is attached.
            forgotButton.setOnClickListener(new SubmitClickListener(attempt, alertDialog, button, codeInput, currentPasswordInput, newPasswordInput, confirmPasswordInput, errorBanner, codeSentView, errorText, mainActivity, sendingCode, saving, codeMode, forgotButtonRef, currentLabelRef, hasPassword));
        }

        Iterator iterator = inputs.iterator();
        while (iterator.hasNext()) {
            EditText input = (EditText) iterator.next();
            // Each input gets its own watcher and enter-key listener, but all of them receive the
            // same button, inputs and flags.
            input.addTextChangedListener(new FormTextWatcher(button, hasPassword, newPasswordInput, confirmPasswordInput, saving, sendingCode, codeMode, codeInput, currentPasswordInput));
            input.setOnEditorActionListener(new EnterKeyListener(1, button));
        }

        // This computes the initial enabled state with the same arguments the watchers receive,
        // before any text has changed.
        MainActivity.updateSaveEnabled(button, hasPassword, newPasswordInput, confirmPasswordInput, saving, sendingCode, codeMode, codeInput, currentPasswordInput);
        // Only the click handler receives cancelButton, the input list and fieldViews. After this
        // line, focus moves to the first input, and CollectionsKt.first throws if inputs is empty.
        button.setOnClickListener(new PasswordChangeClickListener(newPasswordInput, confirmPasswordInput, hasPassword, saving, sendingCode, mainActivity, codeMode, errorBanner, codeInput, currentPasswordInput, errorText, codeSentView, button, inputs, fieldViews, cancelButton, alertDialog, forgotButtonRef, attempt));
        ((EditText) CollectionsKt.first(inputs)).requestFocus();
    }
}
