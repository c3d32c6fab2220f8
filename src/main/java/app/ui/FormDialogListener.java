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
    public final LinearLayout container;
    public final ArrayList extraInputs;
    public final MainActivity activity;
    public final ArrayList inputs;
    public final int mode;
    public final TextView statusView;
    public final TextView errorView;
    public final EditText nameField;
    public final EditText hostField;
    public final EditText portField;
    public final EditText valueField;
    public final ObjectRef buttonRef;
    public final ObjectRef cancelRef;
    public final boolean enabled;

    public FormDialogListener(AlertDialog alertDialog, MainActivity mainActivity, ObjectRef viewRef, ArrayList arrayList, EditText editText, EditText editText2, boolean flag, EditText editText3, EditText editText4, int n, ObjectRef viewRef2, LinearLayout linearLayout, TextView textView, TextView textView2, ArrayList arrayList2) {
        this.dialog = alertDialog;
        this.activity = mainActivity;
        this.buttonRef = viewRef;
        this.inputs = arrayList;
        this.nameField = editText;
        this.valueField = editText2;
        this.enabled = flag;
        this.hostField = editText3;
        this.portField = editText4;
        this.mode = n;
        this.cancelRef = viewRef2;
        this.container = linearLayout;
        this.errorView = textView;
        this.statusView = textView2;
        this.extraInputs = arrayList2;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        final AlertDialog alertDialog = dialog;
        MainActivity mainActivity = activity;
        Button button = alertDialog.getButton(-1);
        Button button2 = alertDialog.getButton(-2);
        // Size the save button so it fits the wider of its two labels
        Iterator labels = ArraysKt.asList(new String[]{mainActivity.getString(R.string.save), mainActivity.getString(R.string.saving)}).iterator();
        if (!labels.hasNext()) {
            throw new NoSuchElementException();
        }
        float measureText = button.getPaint().measureText((String) labels.next());
        while (labels.hasNext()) {
            measureText = Math.max(measureText, button.getPaint().measureText((String) labels.next()));
        }
        int textWidth = (int) (float) Math.ceil(measureText);
        // The minimum width fits the wider of the two labels, so switching to the saving label
        // does not resize the button.
        button.setMinWidth(button.getPaddingRight() + button.getPaddingLeft() + textWidth);
        // These three refs are shared by the submit listener, every validation watcher and the
        // positive-button listener, so all of them see the same state.
        final BooleanRef bindVar1 = new BooleanRef();
        final BooleanRef bindVar2 = new BooleanRef();
        final BooleanRef bindVar3 = new BooleanRef();
        Button button3 = (Button) buttonRef.element;
        if (button3 != null) {
            // buttonRef may still be empty here, in which case no submit listener is attached.
            button3.setOnClickListener(new SubmitClickListener(mode, alertDialog, button, nameField, valueField, hostField, portField, container, errorView, statusView, mainActivity, bindVar2, bindVar1, bindVar3, buttonRef, cancelRef, enabled));
        }

        Iterator iterator = inputs.iterator();
        while (iterator.hasNext()) {
            EditText input = (EditText) iterator.next();
            // Every input revalidates the form on each edit, and its editor action goes to the
            // positive button.
            input.addTextChangedListener(new FormTextWatcher(button, enabled, hostField, portField, bindVar1, bindVar2, bindVar3, nameField, valueField));
            input.setOnEditorActionListener(new EnterKeyListener(1, button));
        }

        // Sets the initial enabled state from the fields' current contents before any edit.
        MainActivity.updateSaveEnabled(button, enabled, hostField, portField, bindVar1, bindVar2, bindVar3, nameField, valueField);
        // Replacing the positive button's click listener stops AlertDialog from dismissing itself
        // on click, so the listener decides when to close.
        button.setOnClickListener(new PasswordChangeClickListener(hostField, portField, enabled, bindVar1, bindVar2, mainActivity, bindVar3, container, nameField, valueField, statusView, errorView, button, inputs, extraInputs, button2, alertDialog, buttonRef, mode));
        ((EditText) CollectionsKt.first(inputs)).requestFocus();
    }
}
