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

import kotlin.text.StringsKt;

import java.io.File;

/**
 * One listener serves three primary buttons, selected by kind: the password step's sign-in, the
 * email step's continue and the update dialog's install. The four fields are cast differently for
 * each kind, so the constructor arguments must match that kind's types or onClick throws
 * ClassCastException.
 */
public final class PrimaryButtonListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final KeyEvent.Callback host;
    public final Object payload;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
        // Sign-in is ignored while the screen is busy or the field is empty. The password is sent
        // untrimmed.
        case 0:
            EditText passwordInput = (EditText) this.first;
            SignInScreen signInScreen = (SignInScreen) this.second;
            DimmableButton signInButton = (DimmableButton) this.host;
            String signInLabel = (String) this.payload;
            String password = passwordInput.getText().toString();
            if (!signInScreen.busy && password.length() != 0) {
                signInScreen.showBusy(signInButton, R.string.signing_in);
                AuthTask signInTask = new AuthTask(signInScreen, password, 0);
                AuthCallback signInSuccess = new AuthCallback(signInScreen, 4);
                ErrorHandler signInFailure = new ErrorHandler(signInScreen, signInButton, signInLabel, 1);
                signInScreen.host.submit(signInTask, signInSuccess, signInFailure);
            }
            return;
        // The email is trimmed first, so input made only of whitespace is ignored.
        case 1:
            EditText emailInput = (EditText) this.first;
            SignInScreen emailScreen = (SignInScreen) this.second;
            DimmableButton continueButton = (DimmableButton) this.host;
            String continueLabel = (String) this.payload;
            String email = StringsKt.trim(emailInput.getText().toString()).toString();
            if (!emailScreen.busy && email.length() != 0) {
                emailScreen.showBusy(continueButton, R.string.checking);
                AuthTask emailTask = new AuthTask(emailScreen, email, 1);
                UiCallback emailSuccess = new UiCallback(emailScreen, email, 13);
                ErrorHandler emailFailure = new ErrorHandler(emailScreen, continueButton, continueLabel, 2);
                emailScreen.host.submit(emailTask, emailSuccess, emailFailure);
            }
            return;
        // Every other kind is treated as the update dialog.
        default:
            UpdateDialog updateDialog = (UpdateDialog) this.first;
            Dialog alertDialog = (AlertDialog) this.second;
            MainActivity mainActivity = (MainActivity) this.host;
            UpdateInfo updateInfo = (UpdateInfo) this.payload;
            if (updateDialog.dismissOnly) {
                VpnUtils.instance().running = false;
                alertDialog.dismiss();
            } else {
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
                        ActionHandler download = new ActionHandler(updateInfo, updateCacheDir, mainActivity, ActionHandler.KIND_UPDATE_DOWNLOAD);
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
                        stateHolder.mainThread.invoke(new MainUiTask(stateHolder, downloadState, 9));
                        stateHolder.background.execute(new UiTask(download, stateHolder, updateInfo, 4));
                    }
                }
                // Reached on every non-dismiss path except the permission branch, which returns
                // early.
                mainActivity.showUpdatePrompt();
            }
            return;
        }
    }

    public PrimaryButtonListener(Object first, Object second, KeyEvent.Callback host, Object payload, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.host = host;
        this.payload = payload;
    }
}
