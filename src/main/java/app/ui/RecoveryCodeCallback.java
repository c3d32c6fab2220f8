package app.ui;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import common.Notice;

import java.io.IOException;
import java.nio.file.Files;

/**
 * The scanner's onCode on the sign-in screen: a recovery code that passes the token check is
 * stored as api-recovery.txt, where the API address list reads it; any other code is refused.
 */
public final class RecoveryCodeCallback extends ApiCallbackBase {
    public final SignInScreen screen;

    public RecoveryCodeCallback(SignInScreen screen) {
        this.screen = screen;
    }

    @Override
    public Object invoke(Object code) {
        MainActivity activity = (MainActivity) screen.host.activity;
        SignedFileCache fileCache = (SignedFileCache) ((kotlin.Lazy) activity.store.fileCache).getValue();
        Notice notice;
        try {
            RecoveryTokenVerifier.INSTANCE.parseToken((String) code, fileCache.verifyKey);
            Files.writeString(fileCache.file.toPath(), (String) code);
            notice = new Notice(NoticeLevel.INFO, screen.resolveString(R.string.recovery_code_saved));
        } catch (Exception e) {
            // parseToken refuses with ApiException (a Kotlin throw the compiler does not see); the write fails with IOException.
            notice = new Notice(NoticeLevel.ERROR, e instanceof IOException ? VpnUtils.errorMessage(activity, e) : screen.resolveString(R.string.not_a_recovery_code));
        }
        // The welcome step shows the screen's own message.
        screen.setMessage(notice);
        screen.showStep(AuthStep.WELCOME, null);
        return kotlin.Unit.INSTANCE;
    }
}
