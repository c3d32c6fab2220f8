package app.ui

import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import com.talvenia.app.MainActivity

/** A back callback registered on the activity's back dispatcher (API 33+). */
typealias BackCallback = OnBackInvokedCallback

object BackCallbacks {
    /** Registers, at default priority, a callback that calls [onBack] on every back gesture. */
    fun registerBackCallback(activity: MainActivity, onBack: () -> Any?): BackCallback {
        val callback = OnBackInvokedCallback { onBack() }
        activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
        return callback
    }

    fun unregisterBackCallback(activity: MainActivity, callback: BackCallback) {
        activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback)
    }
}
