package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import kotlin.Lazy;
import text.StringUtils;

import java.io.File;

/**
 * One listener serves three buttons, selected by kind. The four fields are cast differently for
 * each kind, so the constructor arguments must match that kind's types or onClick throws
 * ClassCastException.
 */
public final class ActionClickListener3 implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final KeyEvent.Callback host;
    public final Object payload;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
        // Sign-in is ignored while the screen is busy or the field is empty. The key is sent
        // untrimmed.
        case 0:
            EditText accessInput = (EditText) this.first;
            SignInScreen signInScreen = (SignInScreen) this.second;
            DimmableButton signInButton = (DimmableButton) this.host;
            String signInError = (String) this.payload;
            String accessKey = accessInput.getText().toString();
            if (!signInScreen.busy && accessKey.length() != 0) {
                signInScreen.showError(signInButton, R.string.signing_in);
                AuthTask signInTask = new AuthTask(signInScreen, accessKey, 0);
                AuthCallback signInSuccess = new AuthCallback(signInScreen, 4);
                ErrorHandler signInFailure = new ErrorHandler(signInScreen, signInButton, signInError, 1);
                signInScreen.host.submit(signInTask, signInSuccess, signInFailure);
            }
            return;
        // The custom key is trimmed first, so input made only of whitespace is ignored.
        case 1:
            EditText customKeyInput = (EditText) this.first;
            SignInScreen customKeyScreen = (SignInScreen) this.second;
            DimmableButton customKeyButton = (DimmableButton) this.host;
            String customKeyError = (String) this.payload;
            String inputKey = StringUtils.trim(customKeyInput.getText().toString()).toString();
            if (!customKeyScreen.busy && inputKey.length() != 0) {
                customKeyScreen.showError(customKeyButton, R.string.checking);
                AuthTask customKeyTask = new AuthTask(customKeyScreen, inputKey, 1);
                UiCallback customKeySuccess = new UiCallback(customKeyScreen, inputKey, 13);
                ErrorHandler customKeyFailure = new ErrorHandler(customKeyScreen, customKeyButton, customKeyError, 2);
                customKeyScreen.host.submit(customKeyTask, customKeySuccess, customKeyFailure);
            }
            return;
        // Every other kind is treated as the update dialog.
        default:
            UpdateDialog updateDialog = (UpdateDialog) this.first;
            Dialog alertDialog = (AlertDialog) this.second;
            MainActivity mainActivity = (MainActivity) this.host;
            UpdateInfo updateInfo = (UpdateInfo) this.payload;
            ServiceBundle unused = MainActivity.serverCache;
            if (updateDialog.dismissOnly) {
                Lazy unused1 = StateHolder.sharedBackoff;
                VpnUtils.instance().running = false;
                alertDialog.dismiss();
            } else {
                Lazy unused2 = StateHolder.sharedBackoff;
                StateHolder stateHolder = VpnUtils.instance();
                startDownload:
                {
                    // A DownloadProgress in state marks a download in progress, so another tap does
                    // not start a second one.
                    if (!(stateHolder.state instanceof DownloadProgress)) {
                        String url = UpdateChecker.resolveUrl("https://203.0.113.10", updateInfo.url);
                        // Without install permission, the open update dialog is dismissed, an info
                        // dialog is shown and the settings screen is opened. If that screen cannot
                        // be started, the update link is opened instead.
                        if (!mainActivity.getPackageManager().canRequestPackageInstalls()) {
                            UpdateDialog existingDialog = mainActivity.dialog;
                            if (existingDialog != null) {
                                existingDialog.dialog.dismiss();
                            }
                            String updateTitle = mainActivity.getString(R.string.update_title);
                            String installMsg = mainActivity.getString(R.string.update_allow_install);
                            mainActivity.showInfoDialog(updateTitle, installMsg);
                            try {
                                Intent permIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName()));
                                mainActivity.startActivity(permIntent);
                            } catch (Exception e) {
                                // fall back to opening the update link
                                UpdateChecker.openUrl(mainActivity, url);
                            }
                            mainActivity.pendingUpdate = updateInfo;
                            return;
                        }
                        File updateCacheDir = new File(mainActivity.getCacheDir(), "updates");
                        ActionHandler installCallback = new ActionHandler(updateInfo, updateCacheDir, mainActivity, 2);
                        // Progress starts at 0 of updateInfo.size.
                        DownloadProgress downloadState = new DownloadProgress(updateInfo, 0L, updateInfo.size);
                        // The check is repeated under the holder lock, so two taps that both
                        // passed the first check cannot both start a download. The second one
                        // falls through to the update prompt.
                        synchronized (stateHolder) {
                            if (stateHolder.state instanceof DownloadProgress) {
                                break startDownload;
                            }
                            stateHolder.state = downloadState;
                        }
                        stateHolder.clock.invoke(new MainUiTask(stateHolder, downloadState, 9));
                        stateHolder.settings.execute(new UiTask(installCallback, stateHolder, updateInfo, 4));
                    }
                }
                // Reached on every non-dismiss path except the permission branch, which returns
                // early.
                mainActivity.showUpdatePrompt();
            }
            return;
        }
    }

    public ActionClickListener3(Object first, Object second, KeyEvent.Callback host, Object payload, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.host = host;
        this.payload = payload;
    }
}
