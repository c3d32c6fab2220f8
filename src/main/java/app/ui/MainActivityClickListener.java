/*
 * Handles every clickable control on the main screen through one listener type, choosing the
 * behaviour from an integer action given at construction. Connection actions read the shared state
 * string on ConnectionService and then either start the VPN, after the system consent step if one
 * is needed, or pass a new attempt to the running service's executor. Account, appearance,
 * language and feedback actions build AlertDialogs whose button handling lives in separate
 * listener classes, which receive the views and values prepared here. Both form dialogs reserve a
 * fixed-height message area by measuring their longest possible message in an invisible banner.
 * Most branches read or write fields on the MainActivity instance and then rebuild or refresh its
 * screen.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.VpnService;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.RejectedExecutionException;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * One instance is created per control, and the action number selects which branch of onClick runs;
 * any number above 10 opens the feedback dialog.
 */
public final class MainActivityClickListener implements View.OnClickListener {
    /**
     * Selects the onClick branch: 0 connect toggle, 1 switch location, 2 and 3 rename, 4
     * background settings, 5 sign out, 6 update check, 7 password form, 8 appearance, 9 dismiss
     * suggestion, 10 language, and any other value feedback.
     */
    public final int action;
    /**
     * Target of every action; the branches read and write its fields directly rather than going
     * through a shared interface.
     */
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * Each case returns on its own, so only one action runs per click.
     */
    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // With no account loaded and the tunnel already disconnected, the tap does
                // nothing. Without an account but in any other state, the tap still falls through,
                // so a live connection can be stopped.
                if (mainActivity.accountJson == null) {
                    if (ConnectionService.state.equals("disconnected")) {
                        return;
                    }
                }
                // The connected and connecting states both go to handleConnectAction below; every
                // other state is treated as a request to start.
                if (!ConnectionService.state.equals("connected") && !ConnectionService.state.equals("connecting")) {
                    // With no stored choice, the automatic pick among the filtered locations becomes
                    // the selection. A null pick leaves the previous selectedLocation in place.
                    if (mainActivity.loadChosenLocation() == null) {
                        String best = mainActivity.autoLocation(mainActivity.filterVlessRealityLocations());
                        if (best != null) {
                            mainActivity.selectedLocation = best;
                        }
                    }
                    // A blank selection means neither the saved choice nor the automatic pick
                    // supplied a location, so the user is told no gateway is available instead of
                    // starting the service.
                    if (StringsKt.isBlank(mainActivity.selectedLocation)) {
                        String title = mainActivity.getString(R.string.no_gateway_available);
                        String message = mainActivity.getString(R.string.no_gateways_description);
                        mainActivity.showInfoDialog(title, message);
                    } else {
                        // VpnService.prepare returns null once the user has already granted VPN
                        // consent; otherwise it returns the system consent activity.
                        Intent prepareIntent = VpnService.prepare(mainActivity);
                        if (prepareIntent != null) {
                            // The consent result comes back to the activity's onActivityResult
                            // under request code 72, where the start has to continue.
                            mainActivity.startActivityForResult(prepareIntent, 72);
                        } else {
                            mainActivity.startVpnService();
                        }
                    }
                } else {
                    // Taps while connected or connecting are left to the activity's own handler.
                    mainActivity.handleConnectAction();
                }
                return;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                String status = ConnectionService.state;
                // A null subtitle makes the whole action a no-op. The returned value is treated
                // below as the name of the location that is currently failing.
                String subtitle = ConnectionStatus.resolveSubtitle(status, ConnectionService.statusDetail,
                        mainActivity.loadChosenLocation());
                if (subtitle != null) {
                    // otherLocation picks a replacement for the failing one; a null result means
                    // there is nothing to switch to and no state is changed.
                    String location = mainActivity.otherLocation(subtitle);
                    if (location != null) {
                        // The failing location is remembered, and the saved choice is cleared so
                        // that later starts use the automatic pick instead of pinning the failed
                        // one.
                        mainActivity.failedLocation = subtitle;
                        mainActivity.saveChosenLocation(null);
                        mainActivity.selectedLocation = location;
                        // When disconnected, the service is started fresh with the new selection,
                        // going through the same consent check as the connect button.
                        if (status.equals("disconnected")) {
                            Intent prepareIntent = VpnService.prepare(mainActivity);
                            if (prepareIntent != null) {
                                mainActivity.startActivityForResult(prepareIntent, 72);
                            } else {
                                mainActivity.startVpnService();
                            }
                        } else {
                            // When the service is running, the new location is queued on its
                            // executor with the attempt number raised by one, for example attempt
                            // 3 becoming 4. If no service instance exists, the selection changes
                            // without a reconnect.
                            ConnectionService service = ConnectionService.instance;
                            if (service != null) {
                                try {
                                    service.executor.execute(new ConnectionTask(service, location, service.currentAttempt + 1));
                                } catch (RejectedExecutionException e) {
                                    // The service executor is already shut down; nothing to switch.
                                }
                            }
                        }
                        // Rebuilt in both paths so the screen shows the new selection at once.
                        mainActivity.buildScreen();
                    }
                }
                return;
            }
            // Both action numbers open the same rename dialog.
            case 2:
            case 3:
                this.activity.showChangeNameDialog();
                return;
            case 4: {
                MainActivity mainActivity = this.activity;
                // Cancel only closes the dialog; Open settings is handled by DialogClickListener
                // action 0.
                mainActivity.createDialogBuilder().setTitle(mainActivity.getString(R.string.huawei_background))
                        .setMessage(mainActivity.getString(R.string.huawei_background_text))
                        .setNegativeButton(mainActivity.getString(R.string.cancel), null)
                        .setPositiveButton(mainActivity.getString(R.string.open_settings),
                                new DialogClickListener(mainActivity, 0)).show();
                return;
            }
            case 5: {
                MainActivity mainActivity = this.activity;
                String signOutText = mainActivity.getString(R.string.sign_out_text);
                // When the always-on state reports lockdown, the extra lockdown sentence is
                // appended after a space; otherwise the sign-out text stands alone.
                String message = signOutText + (ResumeHelper.loadAlwaysOnState(mainActivity).lockdown
                        ? " " + mainActivity.getString(R.string.sign_out_lockdown) : "");
                // getButton is called on the dialog returned by show(), because an AlertDialog's
                // buttons exist only once it has been created. Confirming is handled by
                // DialogClickListener action 1.
                Button signOutButton = mainActivity.createDialogBuilder()
                        .setTitle(mainActivity.getString(R.string.sign_out_title)).setMessage(message)
                        .setNegativeButton(mainActivity.getString(R.string.cancel), null)
                        .setPositiveButton(mainActivity.getString(R.string.sign_out),
                                new DialogClickListener(mainActivity, 1)).show().getButton(AlertDialog.BUTTON_POSITIVE);
                // The null check protects the colouring step; if the button is missing, the dialog
                // still works with its default colour.
                if (signOutButton != null) {
                    signOutButton.setTextColor(VpnUtils.currentTheme.dangerText);
                }
                return;
            }
            case 6: {
                MainActivity mainActivity = this.activity;
                kotlin.Lazy sharedBackoff = StateHolder.sharedBackoff;
                // If a download is already in progress, the existing update prompt is shown again
                // instead of starting a new check.
                if (VpnUtils.instance().state instanceof DownloadProgress) {
                    mainActivity.showUpdatePrompt();
                } else if (VpnUtils.instance().state instanceof DownloadProgress) {
                    mainActivity.showUpdatePrompt();
                } else if (!mainActivity.checkingUpdate) {
                    mainActivity.checkingUpdate = true;
                    // The refresh runs after the flag is set so the screen can show the checking
                    // state, and lastUpdateCheck records the start on the monotonic clock, which
                    // ignores changes to the wall clock.
                    mainActivity.refreshKeepingScroll();
                    mainActivity.lastUpdateCheck = SystemClock.elapsedRealtime();
                    new Thread(new MainActivityTask(mainActivity, 4)).start();
                }
                return;
            }
            case 7: {
                MainActivity mainActivity = this.activity;
                JSONObject accountJson = mainActivity.accountJson;
                JSONObject user;
                boolean hasPassword;
                // hasPassword defaults to true when the account, its user object or the flag is
                // missing, so the change-password layout with current-password and code fields is
                // the fallback.
                if (accountJson != null && (user = accountJson.optJSONObject("user")) != null) {
                    hasPassword = user.optBoolean("hasPassword", true);
                } else {
                    hasPassword = true;
                }
                String userEmail;
                // A missing email becomes an empty string, which still fills the code-sent
                // message.
                if (accountJson != null && (user = accountJson.optJSONObject("user")) != null) {
                    userEmail = user.optString("email");
                } else {
                    userEmail = null;
                }
                String email = "";
                if (userEmail != null) {
                    email = userEmail;
                }
                // The sign-in generation is read once, when the dialog opens, and handed to the form
                // listener as it was then.
                int generation = mainActivity.signInGeneration;
                EditText currentPasswordInput;
                // The current-password field and the code field exist only for accounts that
                // already have a password; otherwise both stay null and the dialog becomes a
                // create-password form.
                if (hasPassword) {
                    currentPasswordInput = MainActivity.createPasswordInput(mainActivity, null, "password", false);
                } else {
                    currentPasswordInput = null;
                }
                EditText newPasswordInput = MainActivity.createPasswordInput(mainActivity,
                        mainActivity.getString(R.string.password_min_hint), "newPassword", false);
                EditText confirmPasswordInput = MainActivity.createPasswordInput(mainActivity, null, "newPassword", true);
                EditText codeInput;
                if (hasPassword) {
                    codeInput = mainActivity.ui.createEditText(null);
                    codeInput.setId(View.generateViewId());
                    // The code field accepts digits only, at most 6, uses tabular figures so the
                    // digits line up, offers SMS one-time-code autofill, and turns off
                    // personalised keyboard learning.
                    codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    codeInput.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(6)});
                    codeInput.setFontFeatureSettings("tnum");
                    codeInput.setAutofillHints("smsOTPCode");
                    codeInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
                    codeInput.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
                    // Saving is disabled so the code is not restored into the field after
                    // recreation. The field starts GONE and takes no space until it is made
                    // visible.
                    codeInput.setSaveEnabled(false);
                    codeInput.setVisibility(View.GONE);
                } else {
                    codeInput = null;
                }
                // Order is current password, code, new, confirm, with absent fields removed; for
                // example, two entries remain without a password and four with one.
                ArrayList inputs = (ArrayList) ArraysKt.filterNotNull(new EditText[]{currentPasswordInput, codeInput, newPasswordInput,
                        confirmPasswordInput});
                // Chain keyboard focus through the password fields in order.
                Iterator focusIterator = ArraysKt.filterNotNull(new EditText[]{currentPasswordInput, newPasswordInput,
                        confirmPasswordInput}).iterator();
                // Pairs each field with the one after it. With a password the chain runs current
                // to new to confirm; without one it runs new to confirm.
                if (focusIterator.hasNext()) {
                    Object previous = focusIterator.next();
                    while (focusIterator.hasNext()) {
                        Object next = focusIterator.next();
                        ((EditText) previous).setNextFocusForwardId(((EditText) next).getId());
                        previous = next;
                    }
                }
                // The code field sits outside the chain above, so its forward focus is set
                // separately to the new-password field.
                if (codeInput != null) {
                    codeInput.setNextFocusForwardId(newPasswordInput.getId());
                }
                kotlin.Pair errorPair = mainActivity.buildErrorBanner();
                LinearLayout errorBanner = (LinearLayout) errorPair.getFirst();
                TextView errorText = (TextView) errorPair.getSecond();
                // INVISIBLE rather than GONE, so the banner keeps its height inside the message
                // frame.
                errorBanner.setVisibility(View.INVISIBLE);
                String codeSentText = mainActivity.getString(R.string.code_sent_to, email);
                TextView codeSentView = ViewFactory.createDefaultText(mainActivity.ui, codeSentText, 13.0F,
                        VpnUtils.currentTheme.textSecondary, 8);
                codeSentView.setVisibility(View.INVISIBLE);
                // The polite live region lets accessibility services announce the code-sent text
                // when it changes without interrupting speech in progress.
                codeSentView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                // Invisible banner holding the longest message, so the message area keeps a fixed height.
                kotlin.Pair sizerPair = mainActivity.buildErrorBanner();
                View sizerBanner = (LinearLayout) sizerPair.getFirst();
                TextView sizerText = (TextView) sizerPair.getSecond();
                sizerBanner.setVisibility(View.INVISIBLE);
                // The sizer is hidden from accessibility, together with its children, so its
                // measuring text is never read aloud; at least two lines are kept even when the
                // longest message fits on one.
                sizerBanner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                sizerText.setMinLines(2);
                // These strings are used only to find the longest message, which the sizer banner
                // then holds; they are not shown from this array.
                String[] passwordErrors = new String[10];
                passwordErrors[0] = mainActivity.getString(R.string.error_password_length);
                passwordErrors[1] = mainActivity.getString(R.string.error_password_mismatch);
                passwordErrors[2] = mainActivity.getString(R.string.error_current_password);
                passwordErrors[3] = mainActivity.getString(R.string.error_rate_limited);
                passwordErrors[4] = mainActivity.getString(R.string.unreachable);
                passwordErrors[5] = mainActivity.getString(R.string.error_unknown);
                passwordErrors[6] = mainActivity.getString(R.string.error_invalid_request);
                passwordErrors[7] = mainActivity.getString(R.string.error_account_suspended);
                passwordErrors[8] = mainActivity.getString(R.string.error_forbidden);
                passwordErrors[9] = mainActivity.getString(R.string.error_service_status, Integer.valueOf(503));
                List passwordErrorList = ArraysKt.asList(passwordErrors);
                List codeErrorList;
                // The code-related messages, the code-sent text among them, count only when the
                // code flow exists, that is, when the account has a password.
                if (hasPassword) {
                    String[] codeErrors = new String[7];
                    String invalidCode = mainActivity.getString(R.string.error_invalid_code);
                    String codeExpired = mainActivity.getString(R.string.error_code_expired);
                    String codeTooSoon = mainActivity.getString(R.string.error_code_too_soon);
                    String tooManyCodes = mainActivity.getString(R.string.error_too_many_codes);
                    String emailFailed = mainActivity.getString(R.string.error_email_failed);
                    String emailUnavailable = mainActivity.getString(R.string.error_email_unavailable);
                    codeErrors[0] = codeSentText;
                    codeErrors[1] = invalidCode;
                    codeErrors[2] = codeExpired;
                    codeErrors[3] = codeTooSoon;
                    codeErrors[4] = tooManyCodes;
                    codeErrors[5] = emailFailed;
                    codeErrors[6] = emailUnavailable;
                    codeErrorList = ArraysKt.asList(codeErrors);
                } else {
                    codeErrorList = CollectionsKt.emptyList();
                }
                Iterator messageIterator = CollectionsKt.plus(passwordErrorList, codeErrorList).iterator();
                // The combined list always holds at least the ten password messages, so this
                // exception is never reached.
                if (!messageIterator.hasNext()) {
                    throw new NoSuchElementException();
                }
                Object longest = messageIterator.next();
                if (messageIterator.hasNext()) {
                    int longestLength = ((String) longest).length();
                    do {
                        Object candidate = messageIterator.next();
                        int candidateLength = ((String) candidate).length();
                        // The strict comparison keeps the first of several equally long messages.
                        // Length is counted in characters, not rendered width.
                        if (longestLength < candidateLength) {
                            longestLength = candidateLength;
                            longest = candidate;
                        }
                    } while (messageIterator.hasNext());
                }
                sizerText.setText((CharSequence) longest);
                ViewGroup messageFrame = new FrameLayout(mainActivity);
                // All three views share one frame cell, pinned to the top. The invisible sizer
                // sets the frame height, and the code-sent text and error banner are drawn over it
                // in that order, with the error banner on top.
                Iterator frameIterator = ArraysKt.asList(new View[]{sizerBanner, codeSentView, errorBanner}).iterator();
                while (frameIterator.hasNext()) {
                    messageFrame.addView((View) frameIterator.next(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                }
                ViewFactory ui = mainActivity.ui;
                LinearLayout form = ui.createColumn();
                form.setPadding(ui.dp(24), ui.dp(4), ui.dp(24), 0);
                ArrayList fieldViews = new ArrayList<>();
                // Mutable holders passed to the form listener; both stay empty when the account
                // has no password and the label row below is not built.
                kotlin.jvm.internal.Ref.ObjectRef currentLabelRef = new kotlin.jvm.internal.Ref.ObjectRef();
                kotlin.jvm.internal.Ref.ObjectRef forgotButtonRef = new kotlin.jvm.internal.Ref.ObjectRef();
                // This branch runs only when hasPassword is true, because the two inputs are
                // created together.
                if (currentPasswordInput != null && codeInput != null) {
                    ViewGroup labelRow = ui.createRow();
                    TextView currentLabel = MainActivity.createFieldLabel(mainActivity, R.string.current_password,
                            currentPasswordInput);
                    labelRow.addView(currentLabel, ViewFactory.createLayoutParams(ui, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8, 0, 184));
                    currentLabelRef.element = currentLabel;
                    Button forgotButton = new Button(mainActivity);
                    forgotButton.setAllCaps(false);
                    forgotButton.setTextSize(13.0F);
                    forgotButton.setTypeface(ui.getTypeface(500));
                    forgotButton.setStateListAnimator(null);
                    // Disabled state gets the muted colour; the empty state set matches every
                    // other state and gets the accent colour.
                    int[][] states = {{-android.R.attr.state_enabled}, new int[0]};
                    int[] stateColors = new int[2];
                    Theme colors = VpnUtils.currentTheme;
                    stateColors[0] = colors.mutedText;
                    stateColors[1] = colors.accentText;
                    forgotButton.setTextColor(new ColorStateList(states, stateColors));
                    forgotButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    forgotButton.setBackground(ui.createRipple(null, 8.0F, VpnUtils.currentTheme.rippleColor));
                    forgotButton.setMinHeight(0);
                    forgotButton.setMinimumHeight(0);
                    forgotButton.setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(6));
                    // Size the button for the widest of its possible labels so it does not jump when the text changes.
                    Iterator labelIterator = ArraysKt.asList(new Integer[]{R.string.forgot_password, R.string.sending,
                            R.string.resend_code}).iterator();
                    // The label list always has three entries, so this exception is never reached.
                    if (!labelIterator.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    int firstLabel = ((Number) labelIterator.next()).intValue();
                    float widest = forgotButton.getPaint().measureText(mainActivity.getString(firstLabel));
                    while (labelIterator.hasNext()) {
                        int nextLabel = ((Number) labelIterator.next()).intValue();
                        widest = Math.max(widest, forgotButton.getPaint().measureText(mainActivity.getString(nextLabel)));
                    }
                    int textWidth = (int) (float) Math.ceil(widest);
                    forgotButton.setMinWidth(ui.dp(16) + textWidth);
                    forgotButton.setText(mainActivity.getString(R.string.forgot_password));
                    forgotButtonRef.element = forgotButton;
                    labelRow.addView(forgotButton, ViewFactory.createLayoutParams(ui, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, -8, 0, 188));
                    form.addView(labelRow, ViewFactory.createLayoutParams(ui, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 0, 252));
                    // The current-password field and the code input are stacked in one 48 dp
                    // frame. The code input starts GONE, so at first only the password field shows
                    // there.
                    ViewGroup inputStack = new FrameLayout(mainActivity);
                    inputStack.addView(mainActivity.createPasswordField(currentPasswordInput, fieldViews),
                            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    inputStack.addView(codeInput, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    form.addView(inputStack, ViewFactory.createLayoutParams(ui, ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48), 6, 0, 0, 0, 0, 244));
                }
                kotlin.Pair[] labeledFields = new kotlin.Pair[2];
                Integer newPasswordLabel = R.string.new_password;
                labeledFields[0] = new kotlin.Pair(newPasswordLabel, newPasswordInput);
                Integer confirmPasswordLabel = R.string.confirm_new_password;
                labeledFields[1] = new kotlin.Pair(confirmPasswordLabel, confirmPasswordInput);
                // Adds a label and a 48 dp field for the new and confirm fields, in that order.
                // fieldViews goes to every createPasswordField call and later to the form
                // listener.
                for (kotlin.Pair labeledField : (List<kotlin.Pair>) ArraysKt.asList(labeledFields)) {
                    int labelRes = ((Number) labeledField.getFirst()).intValue();
                    EditText field = (EditText) labeledField.getSecond();
                    TextView fieldLabel = MainActivity.createFieldLabel(mainActivity, labelRes, field);
                    form.addView(fieldLabel, ViewFactory.createLayoutParams(ui, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            form.getChildCount() == 0 ? 0 : 14, 0, 0, 0, 0, 244));
                    FrameLayout fieldView = mainActivity.createPasswordField(field, fieldViews);
                    form.addView(fieldView, ViewFactory.createLayoutParams(ui, ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48), 6, 0, 0, 0, 0, 244));
                }
                form.addView(messageFrame, ViewFactory.createLayoutParams(ui, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12, 0, 0, 0, 0, 244));
                ScrollView scrollView = new ScrollView(mainActivity);
                scrollView.addView(form);
                // The title depends on hasPassword. Save is given no click listener here;
                // everything the form needs is handed to FormDialogListener, which runs when the
                // dialog is shown.
                AlertDialog dialog = mainActivity.createDialogBuilder()
                        .setTitle(mainActivity.getString(hasPassword ? R.string.change_password
                        : R.string.create_password_action)).setView(scrollView)
                        .setPositiveButton(mainActivity.getString(R.string.save), null)
                        .setNegativeButton(mainActivity.getString(R.string.cancel), null).create();
                // Touching outside the dialog does not dismiss it, so typed passwords are not lost
                // to a stray tap.
                dialog.setCanceledOnTouchOutside(false);
                // The sign-in generation captured when the dialog opened is passed here, not the
                // current value.
                dialog.setOnShowListener(new FormDialogListener(dialog, mainActivity, forgotButtonRef, inputs, codeInput,
                        currentPasswordInput, hasPassword, newPasswordInput, confirmPasswordInput, generation,
                        currentLabelRef, errorBanner, codeSentView, errorText, fieldViews));
                Window window = dialog.getWindow();
                if (window != null) {
                    // Asks for the keyboard to be open when the dialog window appears; a null
                    // window only skips that request.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
                dialog.show();
                return;
            }
            case 8: {
                MainActivity mainActivity = this.activity;
                kotlin.enums.EnumEntries entries = ThemeMode.entries;
                AlertDialog.Builder builder = mainActivity.createDialogBuilder().setTitle(R.string.appearance);
                // Collection size is used as the initial capacity, with 10 as a fallback if the
                // size cannot be read.
                int entryCount = CollectionsKt.collectionSizeOrDefault(entries, 10);
                ArrayList<String> labels = new ArrayList<>(entryCount);
                java.util.Iterator entryIterator = entries.iterator();
                while (entryIterator.hasNext()) {
                    int ordinal = ((ThemeMode) entryIterator.next()).ordinal();
                    int labelRes;
                    // Ordinal 0 maps to system, 1 to light and 2 to dark; any other ordinal
                    // throws, so a new ThemeMode needs a label here.
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                throw new kotlin.NoWhenBranchMatchedException();
                            }
                            labelRes = R.string.appearance_dark;
                        } else {
                            labelRes = R.string.appearance_light;
                        }
                    } else {
                        labelRes = R.string.appearance_system;
                    }
                    labels.add(mainActivity.getString(labelRes));
                }
                // The checked row is the current themeMode's position among the entries; indexOf
                // returns -1 when it is missing, and no row is checked. Picks are handled by
                // ThemeSelectionListener.
                builder.setSingleChoiceItems((CharSequence[]) labels.toArray(new String[0]),
                        entries.indexOf(mainActivity.themeMode), new ThemeSelectionListener(entries, mainActivity))
                        .setNegativeButton(R.string.cancel, null).show();
                return;
            }
            case 9: {
                MainActivity mainActivity = this.activity;
                // The flag is set before the rebuild so the rebuilt screen no longer shows the
                // suggestion.
                mainActivity.suggestionDismissed = 1;
                mainActivity.buildScreen();
                return;
            }
            case 10: {
                String[] languages = new String[2];
                MainActivity mainActivity = this.activity;
                AlertDialog.Builder builder = mainActivity.createDialogBuilder().setTitle(R.string.language_selection);
                languages[0] = mainActivity.getString(R.string.language_id);
                languages[1] = mainActivity.getString(R.string.language_en);
                // Row 0 is checked only when the app language equals "id"; any other value, null
                // included because areEqual is null-safe, checks row 1. Selection goes to
                // DialogClickListener action 2.
                builder.setSingleChoiceItems((CharSequence[]) languages,
                        !Intrinsics.areEqual(VpnUtils.getAppLanguage(mainActivity), "id") ? 1 : 0,
                        new DialogClickListener(mainActivity, 2))
                        .setNegativeButton(R.string.cancel, null).show();
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                JSONObject accountJson = mainActivity.accountJson;
                JSONObject user;
                String userId;
                // A missing account or user id becomes an empty string, so signed-out drafts are
                // kept under the empty key.
                if (accountJson != null && (user = accountJson.optJSONObject("user")) != null) {
                    userId = user.optString("id");
                } else {
                    userId = null;
                }
                if (userId == null) {
                    userId = "";
                }
                // A different account starts with an empty feedback draft.
                if (!userId.equals(mainActivity.feedbackDraftUser)) {
                    mainActivity.feedbackDraft = "";
                    mainActivity.feedbackDraftUser = userId;
                }
                ViewFactory ui = mainActivity.ui;
                EditText feedbackInput = ui.createEditText(mainActivity.getString(R.string.feedback_hint));
                feedbackInput.setSingleLine(false);
                // Multi-line text with sentence capitalisation, six visible lines, top-start
                // alignment, and vertical scrolling once the text grows longer.
                feedbackInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                feedbackInput.setLines(6);
                feedbackInput.setGravity(Gravity.START | Gravity.TOP);
                feedbackInput.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12));
                feedbackInput.setLineSpacing(2.0F * ui.density, 1.0F);
                feedbackInput.setVerticalScrollBarEnabled(true);
                // Input is limited to 2000 characters, and autofill is turned off so the free text
                // is not offered for saving.
                feedbackInput.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(2000)});
                feedbackInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                // The saved draft is restored and the cursor placed after it, so typing continues
                // at the end.
                feedbackInput.setText(mainActivity.feedbackDraft);
                feedbackInput.setSelection(feedbackInput.getText().length());
                String note = mainActivity.getString(R.string.feedback_note);
                TextView noteView = ViewFactory.createDefaultText(ui, note, 13.0F, VpnUtils.currentTheme.mutedText, 8);
                kotlin.Pair errorPair = mainActivity.buildErrorBanner();
                LinearLayout errorBanner = (LinearLayout) errorPair.getFirst();
                TextView errorText = (TextView) errorPair.getSecond();
                // The note and the error banner share one message area below; the banner starts
                // INVISIBLE so it keeps its space.
                errorBanner.setVisibility(View.INVISIBLE);
                // Invisible banner holding the longest message, so the message area keeps a fixed height.
                kotlin.Pair sizerPair = mainActivity.buildErrorBanner();
                View sizerBanner = (LinearLayout) sizerPair.getFirst();
                TextView sizerText = (TextView) sizerPair.getSecond();
                sizerBanner.setVisibility(View.INVISIBLE);
                sizerBanner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                // Nine possible error messages; only the longest is used, to size the hidden
                // banner. The list is never empty, so the exception below is never reached.
                Iterator messageIterator = ArraysKt.asList(new String[]{mainActivity.getString(R.string.error_feedback_limit),
                        mainActivity.getString(R.string.unreachable),
                        mainActivity.getString(R.string.error_session_expired),
                        mainActivity.getString(R.string.error_sign_in_first),
                        mainActivity.getString(R.string.error_rate_limited),
                        mainActivity.getString(R.string.error_unknown),
                        mainActivity.getString(R.string.error_invalid_request),
                        mainActivity.getString(R.string.error_account_suspended),
                        mainActivity.getString(R.string.error_service_status, Integer.valueOf(503))}).iterator();
                if (!messageIterator.hasNext()) {
                    throw new NoSuchElementException();
                }
                Object longest = messageIterator.next();
                if (messageIterator.hasNext()) {
                    int longestLength = ((String) longest).length();
                    do {
                        Object candidate = messageIterator.next();
                        int candidateLength = ((String) candidate).length();
                        // As in the password dialog, the first of several equally long messages is
                        // kept.
                        if (longestLength < candidateLength) {
                            longestLength = candidateLength;
                            longest = candidate;
                        }
                    } while (messageIterator.hasNext());
                }
                sizerText.setText((CharSequence) longest);
                ViewGroup messageFrame = new FrameLayout(mainActivity);
                // Sizer, note and error banner are stacked at the top of one frame, so an error
                // can appear over the note without changing the dialog height.
                Iterator frameIterator = ArraysKt.asList(new View[]{sizerBanner, noteView, errorBanner}).iterator();
                while (frameIterator.hasNext()) {
                    messageFrame.addView((View) frameIterator.next(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                }
                LinearLayout form = ui.createColumn();
                form.setPadding(ui.dp(24), ui.dp(12), ui.dp(24), 0);
                form.addView(feedbackInput, ViewFactory.createLayoutParams(ui, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 0, 252));
                form.addView(messageFrame, ViewFactory.createLayoutParams(ui, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0, 0, 0, 0, 244));
                // Send is given no click listener here; FeedbackDialogShowListener receives the
                // input, note, error banner and its text to handle the form once the dialog is
                // shown.
                AlertDialog dialog = mainActivity.createDialogBuilder()
                        .setTitle(mainActivity.getString(R.string.send_feedback)).setView(form)
                        .setPositiveButton(mainActivity.getString(R.string.send), null)
                        .setNegativeButton(mainActivity.getString(R.string.cancel), null).create();
                FeedbackDialogShowListener showListener = new FeedbackDialogShowListener(dialog, feedbackInput, mainActivity,
                        errorText, noteView, errorBanner);
                dialog.setOnShowListener(showListener);
                // Asks for the keyboard to be open when the dialog window appears; a null window
                // only skips that request.
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
                dialog.show();
                return;
            }
        }
    }
}
