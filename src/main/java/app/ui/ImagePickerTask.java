/*
 * Function object bound to a MainActivity that starts an image picker for a result under request
 * code 75. On API 33 and higher it tries the PICK_IMAGES action first, then falls back to a
 * GET_CONTENT chooser for openable images. If no activity handles either intent, it returns
 * without starting anything.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import com.talvenia.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.util.Iterator;

public final class ImagePickerTask extends FunctionReferenceImpl implements Function0 {
    public ImagePickerTask(MainActivity activity) {
        super(0, activity, null, null, "", 0);
    }

    @Override
    public final Object invoke() {
        Activity activity = (MainActivity) this.receiver;
        // Calling getClass() throws if the receiver is null, so it works as a null check.
        activity.getClass();
        // photoPicker is null below API 33, and listOfNotNull then drops it, leaving only the
        // content chooser.
        Intent photoPicker = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new Intent("android.provider.action.PICK_IMAGES").setType("image/*") : null;
        Intent contentChooser = new Intent("android.intent.action.GET_CONTENT").setType("image/*").addCategory("android.intent.category.OPENABLE");
        Intrinsics.checkNotNullExpressionValue(contentChooser, "addCategory(...)");
        // Try the system photo picker first, then fall back to a generic content chooser
        Iterator it = CollectionsKt.listOfNotNull(new Intent[]{photoPicker, contentChooser}).iterator();
        while (it.hasNext()) {
            try {
                activity.startActivityForResult((Intent) it.next(), 75);
                return Unit.INSTANCE;
            } catch (ActivityNotFoundException unused) {
            }
        }
        return Unit.INSTANCE;
    }
}
