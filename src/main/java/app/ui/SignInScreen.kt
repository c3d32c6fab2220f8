/*
 * Builds and runs a sign-in and account-creation screen made in code, with four steps: welcome,
 * email, password, and a code step that also sets a password. The constructor builds a fixed frame
 * with a header row, logo, title, subtitle, a notice area and a step container. It restores the
 * flow flags and the step from a saved Bundle, then calls showStep. showStep clears and rebuilds
 * only the step container and wires listeners for the new step. Fields such as chosenEmail,
 * typedText, createFlow, newAccount and resetFlow carry state between steps and back navigation.
 * completeSignIn hands the account to the host activity and ends the screen.
 */
package app.ui

import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.util.StateSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.autofill.AutofillManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.talvenia.app.MainActivity
import com.talvenia.app.R
import common.Notice
import host.HostRef
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Owns every view of the screen plus the flow state. The host activity keeps it in signInScreen
 * until completeSignIn clears that reference.
 */
class SignInScreen(
    @JvmField val activity: MainActivity,
    @JvmField val ui: ViewFactory,
    @JvmField val host: HostRef,
    savedState: Bundle?,
    seedNotice: Notice?
) {
    /**
     * Drawn behind the whole root. updateScrollOffset feeds it the remaining scroll distance
     * through scrollOffset.
     */
    val background: GlowDrawable
    val root: FrameLayout
    val scrollView: ScrollView
    val contentLayout: LinearLayout
    /**
     * Paired with bottomSpacer. Both get weight 1 in a fill-viewport column, so on a tall screen
     * the logo, title and step content sit centred between them.
     */
    val spacer: View
    val bottomSpacer: View
    val titleView: TextView
    val subtitleView: TextView
    val noticeContainer: MaxWidthLayout
    val stepContainer: MaxWidthLayout
    val layoutListener: SheetLayoutListener
    val backButton: DimmableButton
    /**
     * The step currently built into stepContainer. Only showStep writes it, and handleBack and
     * updateBackCallback read it.
     */
    var step: AuthStep = AuthStep.WELCOME
    /**
     * Text for the email field. showStep(EMAIL) loads it, and handleBack copies chosenEmail into
     * it when returning from the password or code step.
     */
    @JvmField var typedText = ""
    /**
     * The address shown read-only on the password and code steps. A blank value makes a restored
     * PASSWORD or CODE step fall back to EMAIL.
     */
    @JvmField var chosenEmail = ""
    /**
     * Step-specific action that showStep sets while building a step and runs once at the end.
     * clearBusy runs it again after re-enabling buttons. The WELCOME step leaves it as a no-op.
     */
    @JvmField var pendingJob: () -> Any? = {}
    /**
     * True between showBusy and clearBusy, or until the next showStep. While true, handleBack
     * swallows the back press instead of navigating.
     */
    @JvmField var busy = false
    /**
     * Set once by completeSignIn. After that, scroll offset updates, back handling and a second
     * completion are all ignored.
     */
    @JvmField var finished = false
    /**
     * Screen-level notice, such as the device-revoked message. showStep only places it on the
     * WELCOME step, inside noticeContainer.
     */
    var message: Notice? = null
    /**
     * Frame that showMessage creates inside the current step. showStep resets it to null, so
     * updateMessage does nothing on a step that never called showMessage.
     */
    var messageContainer: FrameLayout? = null
    /**
     * Chooses the create-account wording on the email step. Unlike newAccount and resetFlow,
     * handleBack does not reset it.
     */
    @JvmField var createFlow = false
    @JvmField var newAccount = false
    @JvmField var resetFlow = false
    /**
     * Deadline in SystemClock.elapsedRealtime milliseconds. It is saved as a remaining duration
     * and rebuilt on restore, for example saved 20000 at restore time 500000 gives 520000.
     */
    @JvmField var resendDeadline = 0L
    /**
     * Set by the insets listener when the keyboard inset exceeds the system-bar inset. While true,
     * updateScrollOffset skips its work.
     */
    var imeVisible = false
    var insetBottom = 0
    var deviceRemoved = false
    /**
     * Back callback registered only on Android 13 and later, and only while updateBackCallback
     * decides back should be handled here.
     */
    var insetsCallback: BackCallback? = null

    init {
        val density = activity.resources.displayMetrics.density
        // The background is created before root because root's apply block reads it through
        // this@SignInScreen.
        background = GlowDrawable(density)
        root = FrameLayout(activity).apply { this.background = this@SignInScreen.background }
        scrollView = ScrollView(activity).apply { isFillViewport = true; isVerticalScrollBarEnabled = false }
        // Focusable in touch mode so the WELCOME step can move focus here, away from any text
        // field, when it hides the keyboard.
        contentLayout = ui.createColumn().apply { gravity = Gravity.CENTER_HORIZONTAL; isFocusableInTouchMode = true }
        spacer = View(activity)
        bottomSpacer = View(activity)
        titleView = ui.createTextView("", 30f, Color.WHITE, 700).apply {
            gravity = Gravity.CENTER; letterSpacing = -0.01f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
        }
        subtitleView = ui.createTextView("", 14f, VpnUtils.withAlpha(Color.WHITE, 0.6f)).apply {
            gravity = Gravity.CENTER
            maxWidth = ui.dp(360)
        }
        noticeContainer = MaxWidthLayout(activity, ui.dp(360))
        stepContainer = MaxWidthLayout(activity, ui.dp(360))
        layoutListener = SheetLayoutListener(this)

        root.addView(scrollView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        scrollView.addView(contentLayout)
        // The large bottom padding leaves scroll room below the last control, and clipping is
        // disabled so elevation shadows and animations are not cut at the edges.
        contentLayout.setPadding(ui.dp(24), ui.dp(4), ui.dp(24), ui.dp(174))
        contentLayout.clipToPadding = false
        contentLayout.clipChildren = false
        stepContainer.clipChildren = false

        val headerRow = FrameLayout(activity)
        // Back button for the EMAIL step. It is INVISIBLE rather than GONE on the other steps, so
        // the header row keeps its height and the language button does not shift.
        backButton = createTextButton("‹  ${resolveString(R.string.back)}", VpnUtils.withAlpha(Color.WHITE, 0.7f)).apply {
            contentDescription = resolveString(R.string.back)
            visibility = View.INVISIBLE
            setOnClickListener(SignInButtonListener(this@SignInScreen, -1))
        }
        // A negative start margin pulls the text button left by its own 8 dp padding, so the arrow
        // lines up with the content edge.
        headerRow.addView(backButton, FrameLayout.LayoutParams(WRAP_CONTENT, ui.dp(40), Gravity.CENTER_VERTICAL or Gravity.START).apply { marginStart = -ui.dp(8) })
        val lang = VpnUtils.getAppLanguage(activity)
        // Only the app language "id" shows the language_id label; every other value shows the
        // English label.
        val langLabel = resolveString(if (lang == "id") R.string.language_id else R.string.language_en)
        val languageButton = Button(activity).apply {
            text = langLabel; isAllCaps = false; textSize = 13f; typeface = ui.getTypeface(500)
            setTextColor(VpnUtils.withAlpha(Color.WHITE, 0.85f)); stateListAnimator = null
            minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
            // A 999 dp corner radius clamps to half the height, which gives a fully rounded pill.
            background = ui.createRipple(
                ui.createRoundedRect(VpnUtils.withAlpha(Color.WHITE, 0.09f), 999f, VpnUtils.withAlpha(Color.WHITE, 0.14f)), 999f,
                VpnUtils.currentTheme.rippleColor
            )
            setPadding(ui.dp(12), 0, ui.dp(14), 0)
            setCompoundDrawablesRelative(ui.createTintedIcon(R.drawable.ic_globe, VpnUtils.withAlpha(Color.WHITE, 0.8f), 16), null, null, null)
            compoundDrawablePadding = ui.dp(6)
            contentDescription = "${resolveString(R.string.language)}: $langLabel"
            setOnClickListener(ActionClickListener(this@SignInScreen, lang, 6))
        }
        headerRow.addView(languageButton, FrameLayout.LayoutParams(WRAP_CONTENT, ui.dp(32), Gravity.CENTER_VERTICAL or Gravity.END))
        contentLayout.addView(headerRow, ui.createLayoutParams(MATCH_PARENT, ui.dp(44)))
        // Weighted spacer; see the comment on the spacer field.
        contentLayout.addView(spacer, ui.createLayoutParams(MATCH_PARENT, 0, 1f))
        contentLayout.addView(ImageView(activity).apply { setImageResource(R.drawable.ic_rantau); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO },
            ui.createLayoutParams(ui.dp(58), ui.dp(58)))
        contentLayout.addView(ui.createTextView(resolveString(R.string.app_name), 19f, Color.WHITE, 600),
            ui.createLayoutParams(WRAP_CONTENT, WRAP_CONTENT, topMargin = 10))
        contentLayout.addView(titleView, ui.createLayoutParams(WRAP_CONTENT, WRAP_CONTENT, topMargin = 30))
        contentLayout.addView(subtitleView, ui.createLayoutParams(WRAP_CONTENT, WRAP_CONTENT, topMargin = 8))
        contentLayout.addView(noticeContainer, ui.createLayoutParams(MATCH_PARENT, WRAP_CONTENT, topMargin = 16))
        contentLayout.addView(stepContainer, ui.createLayoutParams(MATCH_PARENT, WRAP_CONTENT, topMargin = 28))
        contentLayout.addView(bottomSpacer, ui.createLayoutParams(MATCH_PARENT, 0, 1f))

        // Pads the root by the system bars and, while the keyboard is open, by the keyboard height
        root.setOnApplyWindowInsetsListener { view: View, insets: WindowInsets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On Android 11 and later, system bars and display cutout form the base inset. The
                // keyboard counts as visible only when its inset is larger than that base.
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                val imeInset = insets.getInsets(WindowInsets.Type.ime())
                insetBottom = bars.bottom
                imeVisible = imeInset.bottom > bars.bottom
                // For example, with a 48 px navigation bar and a 900 px keyboard, bottom padding
                // is 900 and imeVisible is true. With no keyboard it is 48 and false.
                view.setPadding(bars.left, bars.top, bars.right, Math.max(insetBottom, imeInset.bottom))
            } else {
                @Suppress("DEPRECATION")
                run {
                    // Before Android 11 the stable inset stands for the bars alone and the
                    // system-window inset includes the keyboard, so a difference between them
                    // marks the keyboard as open.
                    insetBottom = insets.stableInsetBottom
                    imeVisible = insets.systemWindowInsetBottom > insetBottom
                    view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight,
                        Math.max(insetBottom, insets.systemWindowInsetBottom))
                }
            }
            // Insets are returned unconsumed so child views still receive them.
            insets
        }
        scrollView.setOnScrollChangeListener { _, _, _, _, _ -> updateScrollOffset() }
        // Removed again in completeSignIn, which keeps the listener from outliving the screen's
        // views.
        root.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        // Runs before the seed notice and the saved state are applied, so a seedNotice and then a
        // saved "removed" flag each override the message set here.
        checkDeviceRemoved()
        if (seedNotice != null) message = seedNotice

        var restoredStep = AuthStep.WELCOME
        if (savedState != null) {
            // Missing keys read as false, empty string or 0, so a partial Bundle restores to
            // defaults.
            createFlow = savedState.getBoolean("create")
            typedText = savedState.getString("typed") ?: ""
            chosenEmail = savedState.getString("chosen") ?: ""
            newAccount = savedState.getBoolean("newAccount")
            resetFlow = savedState.getBoolean("reset")
            // A missing "resendIn" gives 0, which puts the deadline at the current time.
            resendDeadline = SystemClock.elapsedRealtime() + savedState.getLong("resendIn")
            if (savedState.getBoolean("removed")) { deviceRemoved = true; message = Notice(NoticeLevel.INFO, resolveString(R.string.error_device_revoked)) }
            // An absent or unknown step name makes valueOf throw, and runCatching turns that into
            // WELCOME.
            restoredStep = runCatching { AuthStep.valueOf(savedState.getString("step") ?: "") }.getOrDefault(AuthStep.WELCOME)
            // The password and code steps need a chosen email to display, so without one the
            // restore lands on EMAIL.
            if (restoredStep != AuthStep.WELCOME && restoredStep != AuthStep.EMAIL && chosenEmail.isBlank()) {
                restoredStep = AuthStep.EMAIL
            }
        }
        showStep(restoredStep, null)
    }

    fun resolveString(resId: Int): String {
        return activity.getString(resId)
    }

    /**
     * Reports a revoked device once. The flag may come from the in-memory
     * VpnUtils.deviceRemovedNotice or from a stored preference. Both are cleared before the notice
     * is set, so a later screen does not show it again.
     */
    fun checkDeviceRemoved() {
        val preferences = EndpointHelper.SETTINGS.preferences(activity)
        if (!VpnUtils.deviceRemovedNotice && !preferences.getBoolean("device_removed_notice", false)) {
            return
        }
        VpnUtils.deviceRemovedNotice = false
        preferences.edit().remove("device_removed_notice").apply()
        deviceRemoved = true
        message = Notice(NoticeLevel.INFO, resolveString(R.string.error_device_revoked))
    }

    fun pillBackground(): GradientDrawable {
        // Builds a white colour with partial alpha. 0.09 × 255 = 22.95 rounds to 23, which is
        // shifted into the alpha byte, giving 0x17FFFFFF. The stroke uses 0.12, giving 31 or 0x1F.
        val fillColor = (0.09f * 255).roundToInt() shl 24 or 0xffffff
        val strokeColor = (0.12f * 255).roundToInt() shl 24 or 0xffffff
        return ui.createRoundedRect(fillColor, 999f, strokeColor)
    }

    /**
     * Builds an icon-and-text row whose icon and colour depend on the notice level. The when
     * covers every level, so no default branch is needed.
     */
    fun buildMessageRow(notice: Notice): LinearLayout {
        val (iconRes, textColor) = when (notice.level) {
            NoticeLevel.ERROR -> Pair(R.drawable.ic_alert_circle, -34182)
            NoticeLevel.INFO -> Pair(R.drawable.ic_info_circle, -5718017)
            NoticeLevel.CONFIRMATION -> Pair(R.drawable.ic_check_circle, -8332386)
        }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // A polite live region lets accessibility services announce the notice text when the
            // row appears or changes.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            addView(ui.createIcon(iconRes, textColor), ui.createLayoutParams(ui.dp(16), ui.dp(16), topMargin = 2))
            addView(ui.createTextView(notice.text, 13.5f, textColor, 500),
                ui.createLayoutParams(0, WRAP_CONTENT, 1f, startMargin = 8))
        }
    }

    /**
     * Read-only row showing chosenEmail, used by the password and code steps. Its "change email"
     * pill carries the "pill" tag, so showBusy disables it too.
     */
    fun buildEmailRow(): LinearLayout {
        return ui.createRow().apply {
            // Fill alpha 0.04 × 255 = 10.2 rounds to 10, giving a very faint white background; the
            // icon uses 0.5, which rounds to 128.
            background = ui.createRoundedRect((0.04f * 255).roundToInt() shl 24 or 0xffffff, 12f)
            setPaddingRelative(ui.dp(16), 0, ui.dp(8), 0)
            addView(ui.createIcon(R.drawable.ic_mail, (0.5f * 255).roundToInt() shl 24 or 0xffffff),
                ui.createLayoutParams(ui.dp(16), ui.dp(16)))
            val email = chosenEmail
            val emailField = EditText(activity).apply {
                setText(email); textSize = 14f; setTextColor(Color.WHITE); typeface = ui.getTypeface(500)
                background = null; setPadding(0, 0, 0, 0); setSingleLine(true)
                // The field cannot be edited or focused but keeps its email/username autofill
                // hints, so an autofill service can link the shown address with the password
                // entered on the same step.
                keyListener = null; isFocusable = false; isCursorVisible = false; isLongClickable = false
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                setAutofillHints(View.AUTOFILL_HINT_USERNAME, View.AUTOFILL_HINT_EMAIL_ADDRESS)
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
                addTextChangedListener(TextChangeListener(UiCallback(email, this, 12)))
            }
            addView(emailField, ui.createLayoutParams(0, WRAP_CONTENT, 1f, startMargin = 10))
            addView(DimmableButton(activity, true).apply {
                text = resolveString(R.string.change_email); isAllCaps = false; textSize = 13f; typeface = ui.getTypeface(600); setTextColor(Color.WHITE); gravity = Gravity.CENTER
                stateListAnimator = null; minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
                background = ui.createRipple(pillBackground(), 999f)
                setPadding(ui.dp(12), 0, ui.dp(12), 0); tag = "pill"
                setOnClickListener(SignInButtonListener(this@SignInScreen, 3))
            }, ui.createLayoutParams(WRAP_CONTENT, ui.dp(32), startMargin = 10))
        }
    }

    /**
     * Borderless text button with no "pill" tag. forEachPillButton skips it, so showBusy leaves it
     * enabled.
     */
    fun createTextButton(text: String, color: Int = -5718017): DimmableButton {
        return DimmableButton(activity, false).apply {
            this@apply.text = text; isAllCaps = false; textSize = 14f; typeface = ui.getTypeface(500); setTextColor(color)
            gravity = Gravity.CENTER; stateListAnimator = null; minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
            background = ui.createRipple(null, 8f)
            setPadding(ui.dp(8), 0, ui.dp(8), 0)
        }
    }

    /**
     * Makes a full-width action button. The "pill" tag is what lets showBusy and clearBusy
     * disable and re-enable it.
     */
    fun createPrimaryButton(text: String, primary: Boolean): DimmableButton {
        val button = DimmableButton(activity, true)
        button.text = text
        button.isAllCaps = false
        button.textSize = 15f
        button.typeface = ui.getTypeface(600)
        button.setTextColor(Color.WHITE)
        button.gravity = Gravity.CENTER
        button.stateListAnimator = null
        button.minHeight = 0
        button.minimumHeight = 0
        button.minWidth = 0
        button.minimumWidth = 0
        button.setPadding(ui.dp(16), 0, ui.dp(16), 0)
        val fill = if (primary) {
            val theme = VpnUtils.currentTheme
            // Primary buttons get a vertical gradient from the theme's gradientStart to its
            // accent. The corner radius is set in pixels here (density × 999), while the other
            // shapes take dp values through ViewFactory.
            GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(theme.gradientStart, theme.accent)).apply {
                cornerRadius = ui.density * 999f
            }
        } else {
            pillBackground()
        }
        button.background = ui.createRipple(fill, 999f, 704643071)
        if (primary) {
            // Only primary buttons get elevation; secondary pills stay flat.
            ui.applyElevation(button)
        }
        button.tag = "pill"
        return button
    }

    fun createInputField(hint: String?): EditText {
        return ui.createEditText(hint).apply {
            setTextColor(Color.WHITE)
            setHintTextColor(VpnUtils.withAlpha(Color.WHITE, 0.4f))
            textSize = 15f
            // A StateListDrawable uses the first matching state, so the focused entry must come
            // before the WILD_CARD fallback. In the other order the fallback would match even
            // while focused.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), ui.createRoundedRect(VpnUtils.withAlpha(Color.WHITE, 0.07f), 12f, VpnUtils.currentTheme.accent, 1.5f))
                addState(StateSet.WILD_CARD, ui.createRoundedRect(VpnUtils.withAlpha(Color.WHITE, 0.07f), 12f, VpnUtils.withAlpha(Color.WHITE, 0.12f)))
            }
            setPadding(ui.dp(16), 0, ui.dp(16), 0)
        }
    }

    fun wrapPasswordField(field: EditText): FrameLayout {
        val frame = FrameLayout(activity)
        // The 52 dp end padding reserves room for the 48 dp toggle plus its 2 dp end margin, so
        // typed text never runs underneath it.
        field.setPaddingRelative(ui.dp(16), 0, ui.dp(52), 0)
        frame.addView(field, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val iconColor = (0.55f * 255).roundToInt() shl 24 or 0xffffff
        val toggle = ImageButton(activity).apply {
            scaleType = ImageView.ScaleType.CENTER
            background = ui.createRipple(null, 20f)
            contentDescription = resolveString(R.string.show_password)
            setImageDrawable(ui.createTintedIcon(R.drawable.ic_eye, iconColor, 20))
            setOnClickListener(PasswordToggleListener(field, this, this@SignInScreen, iconColor))
        }
        frame.addView(toggle, FrameLayout.LayoutParams(ui.dp(48), ui.dp(48), Gravity.CENTER_VERTICAL or Gravity.END).apply { marginEnd = ui.dp(2) })
        return frame
    }

    /**
     * A null subtitle clears the text and collapses the view (GONE). A non-null subtitle is made
     * visible before the animated text change, so the animation runs on a shown view.
     */
    fun setHeader(titleResId: Int, subtitleResId: Int?) {
        Animations.setTextAnimated(titleView, resolveString(titleResId))
        if (subtitleResId == null) {
            subtitleView.text = ""
            subtitleView.visibility = View.GONE
        } else {
            subtitleView.visibility = View.VISIBLE
            Animations.setTextAnimated(subtitleView, resolveString(subtitleResId))
        }
    }

    /**
     * Adds an empty frame at the current end of stepContainer, so the notice's position depends on
     * when a step calls this. The email step calls it before the input, while the password and
     * code steps call it after the email row.
     */
    fun showMessage(notice: Notice?, topMargin: Int, bottomMargin: Int) {
        val container = FrameLayout(activity)
        stepContainer.addView(container, ui.createLayoutParams(MATCH_PARENT, WRAP_CONTENT, topMargin = topMargin, bottomMargin = bottomMargin))
        messageContainer = container
        updateMessage(notice, false)
    }

    /**
     * Keeps at most one notice row in the container by clearing it first. A null notice hides the
     * container rather than leaving an empty frame.
     */
    fun updateMessage(notice: Notice?, animate: Boolean) {
        val container = messageContainer ?: return
        container.removeAllViews()
        if (notice == null) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE
        val child = buildMessageRow(notice)
        container.addView(child)
        if (animate) Animations.animateFadeIn(child, 0L)
    }

    /**
     * Ends the sign-in flow and swaps the host to its signed-in screen.
     */
    fun completeSignIn(message: String?, account: JSONObject) {
        // Guards against a second completion; only the first call updates the host.
        if (finished) return
        // Committing the autofill session lets an autofill service offer to save the credentials
        // entered on this screen.
        activity.getSystemService(AutofillManager::class.java)?.commit()
        if (!finished) {
            finished = true
            // finished is set first so updateBackCallback unregisters the back callback.
            updateBackCallback()
            root.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            activity.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(root.windowToken, 0)
        }
        val hostActivity = host.activity as MainActivity
        // Clearing the host's reference comes before buildScreen, so the refresh sees a signed-in
        // state without this screen.
        hostActivity.signInScreen = null
        // The account data is cached and the flags set before buildScreen, so the rebuilt screen
        // reads the new signed-in state.
        hostActivity.cacheAccountData(account)
        hostActivity.signedIn = true
        hostActivity.statusText = ""
        hostActivity.showBanner(null)
        hostActivity.buildScreen()
        if (message != null) {
            // Posted to the decor view, so it runs only after buildScreen's work in the current
            // main-thread task has finished.
            hostActivity.window.decorView.post(MainUiTask(2, hostActivity, message))
        }
    }

    /**
     * Leaves the busy state and re-enables every pill button in the step. It then reruns
     * pendingJob, so the step's own rules get the last word on the buttons' state.
     */
    fun clearBusy() {
        busy = false
        forEachPillButton(stepContainer) { it.isEnabled = true }
        pendingJob()
    }

    /**
     * Enters the busy state. It clears the step message, puts a new label on the
     * button, and disables every pill button until clearBusy runs.
     */
    fun showBusy(button: DimmableButton?, resId: Int) {
        // The step's notice is cleared with animation before the label changes.
        updateMessage(null, true)
        if (button != null) button.text = resolveString(resId)
        busy = true
        // The passed button is disabled directly as well, because it may not carry the "pill" tag.
        if (button != null) button.isEnabled = false
        forEachPillButton(stepContainer) { it.isEnabled = false }
    }

    /**
     * Rebuilds stepContainer for newStep and resets the per-step state (busy, pendingJob,
     * messageContainer). seedNotice is shown only where a step calls showMessage, and on the code
     * step it replaces the default notice.
     */
    fun showStep(newStep: AuthStep, seedNotice: Notice?) {
        step = newStep
        busy = false
        pendingJob = {}
        messageContainer = null
        Animations.animateFadeIn(stepContainer)
        stepContainer.removeAllViews()
        // Only the EMAIL step shows the header back button. The password and code steps go back
        // through handleBack or the change-email pill.
        backButton.visibility = if (newStep == AuthStep.EMAIL) View.VISIBLE else View.INVISIBLE
        (titleView.layoutParams as LinearLayout.LayoutParams).topMargin = ui.dp(if (newStep == AuthStep.CODE) 24 else 30)
        (stepContainer.layoutParams as LinearLayout.LayoutParams).topMargin = ui.dp(if (newStep == AuthStep.CODE) 22 else 28)
        // The screen-level message appears only on WELCOME. On any other step the notice area is
        // emptied and hidden.
        noticeContainer.removeAllViews()
        val seed = message
        if (newStep == AuthStep.WELCOME && seed != null) {
            noticeContainer.addView(buildMessageRow(seed))
            noticeContainer.visibility = View.VISIBLE
        } else noticeContainer.visibility = View.GONE

        when (newStep) {
            AuthStep.WELCOME -> {
                setHeader(R.string.welcome_title, R.string.welcome_description)
                val signIn = createPrimaryButton(resolveString(R.string.sign_in), true)
                signIn.setOnClickListener(SignInButtonListener(this, 1))
                stepContainer.addView(signIn, ui.createLayoutParams(MATCH_PARENT, ui.dp(48)))
                val create = createPrimaryButton(resolveString(R.string.create_account), false)
                create.setOnClickListener(SignInButtonListener(this, 2))
                stepContainer.addView(create, ui.createLayoutParams(MATCH_PARENT, ui.dp(48), topMargin = 12))
                // A recovery code gives the app API addresses to use when its own are blocked.
                val scan = createTextButton(resolveString(R.string.scan_recovery_code))
                scan.setOnClickListener { host.activity.openScanner(RecoveryCodeCallback(this)) }
                stepContainer.addView(scan, ui.createLayoutParams(WRAP_CONTENT, ui.dp(40), topMargin = 12))
            }
            AuthStep.EMAIL -> {
                val description = if (createFlow) R.string.create_description else R.string.sign_in_description
                val title = if (createFlow) R.string.create_account else R.string.sign_in
                setHeader(title, description)
                // Called before the input is added, which places the email step's notice above the
                // field.
                showMessage(seedNotice, 0, 12)
                val emailInput = createInputField(resolveString(R.string.email_address)).apply {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS, View.AUTOFILL_HINT_USERNAME)
                    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
                    imeOptions = EditorInfo.IME_ACTION_DONE
                    setText(typedText)
                    // Puts the cursor after the restored text instead of at the start.
                    setSelection(text.length)
                }
                stepContainer.addView(emailInput, ui.createLayoutParams(MATCH_PARENT, ui.dp(48)))
                val actionLabel = resolveString(if (createFlow) R.string.send_code else R.string.continue_action)
                val emailButton = createPrimaryButton(actionLabel, true)
                // Assigned before the listeners are wired. The call to pendingJob at the end of
                // showStep applies it to the freshly built button.
                pendingJob = TextChangeEnabler(this, emailButton, emailInput, 1)
                emailInput.addTextChangedListener(TextChangeListener(AuthCallback(this, 5)))
                emailInput.setOnEditorActionListener(EnterKeyListener(2, ClickPerformer(emailButton, 2)))
                emailButton.setOnClickListener(PrimaryButtonListener(emailInput, this, emailButton, actionLabel, 1))
                stepContainer.addView(emailButton, ui.createLayoutParams(MATCH_PARENT, ui.dp(48), topMargin = 18))
                val flipLabel = resolveString(if (createFlow) R.string.switch_to_sign_in else R.string.switch_to_create)
                val flipSignIn = createTextButton(flipLabel)
                flipSignIn.setOnClickListener(SignInButtonListener(this, 0))
                stepContainer.addView(
                    flipSignIn,
                    ui.createLayoutParams(WRAP_CONTENT, ui.dp(40), topMargin = 8, gravity = Gravity.CENTER_HORIZONTAL)
                )
                emailInput.post(MainUiTask(this, emailInput, 8))
            }
            AuthStep.PASSWORD -> {
                setHeader(R.string.sign_in, null)
                stepContainer.addView(buildEmailRow(), ui.createLayoutParams(MATCH_PARENT, ui.dp(48)))
                showMessage(seedNotice, 12, 0)
                val passwordInput = createInputField(resolveString(R.string.password)).apply {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    typeface = ui.getTypeface(400)
                    setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
                    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
                    imeOptions = EditorInfo.IME_ACTION_DONE
                }
                stepContainer.addView(wrapPasswordField(passwordInput), ui.createLayoutParams(MATCH_PARENT, ui.dp(48), topMargin = 12))
                val passwordActionLabel = resolveString(R.string.sign_in)
                val passwordButton = createPrimaryButton(passwordActionLabel, true)
                pendingJob = TextChangeEnabler(this, passwordButton, passwordInput, 0)
                passwordInput.addTextChangedListener(TextChangeListener(AuthCallback(this, 0)))
                passwordInput.setOnEditorActionListener(EnterKeyListener(2, ClickPerformer(passwordButton, 0)))
                passwordButton.setOnClickListener(PrimaryButtonListener(passwordInput, this, passwordButton, passwordActionLabel, 0))
                stepContainer.addView(passwordButton, ui.createLayoutParams(MATCH_PARENT, ui.dp(48), topMargin = 18))
                val forgotLabel = resolveString(R.string.forgot_password)
                val forgotButton = createTextButton(forgotLabel)
                forgotButton.setOnClickListener(ScreenClickHandler(this, forgotButton, forgotLabel, 3))
                stepContainer.addView(
                    forgotButton,
                    ui.createLayoutParams(WRAP_CONTENT, ui.dp(40), topMargin = 8, gravity = Gravity.CENTER_HORIZONTAL)
                )
                passwordInput.post(MainUiTask(this, passwordInput, 8))
            }
            // Used for signing in with a code, creating an account and resetting a password;
            // resetFlow and newAccount pick the title and button label.
            AuthStep.CODE -> {
                setHeader(if (resetFlow) R.string.reset_title else if (newAccount) R.string.create_account else R.string.sign_in, null)
                stepContainer.addView(buildEmailRow(), ui.createLayoutParams(MATCH_PARENT, ui.dp(48)))
                val codeSentView = ui.createTextView(resolveString(R.string.code_sent), 14f, VpnUtils.withAlpha(Color.WHITE, 0.7f))
                codeSentView.gravity = Gravity.CENTER
                stepContainer.addView(codeSentView, ui.createLayoutParams(MATCH_PARENT, WRAP_CONTENT, topMargin = 14))
                // seedNotice wins when present. Otherwise resetFlow shows nothing, and an existing
                // account (newAccount false) gets password_needed. A new account shows
                // creating_account only when the user did not start in create mode: createFlow
                // false and newAccount true gives creating_account, while createFlow true gives
                // none.
                val codeNotice = seedNotice ?: when (if (resetFlow) LoginStep.NONE else if (!newAccount) LoginStep.PASSWORD_NEEDED else if (createFlow) LoginStep.NONE else LoginStep.CREATING_ACCOUNT) {
                    LoginStep.NONE -> null
                    LoginStep.PASSWORD_NEEDED -> Notice(NoticeLevel.INFO, resolveString(R.string.password_needed))
                    LoginStep.CREATING_ACCOUNT -> Notice(NoticeLevel.INFO, resolveString(R.string.creating_account))
                }
                showMessage(codeNotice, 12, 0)
                val codeHint = resolveString(R.string.code_label)
                // The "000000" hint only shows the expected shape. The accessibility delegate is
                // handed the readable code label instead, and LengthFilter caps input at six
                // digits.
                val codeInput = createInputField("000000").apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                    filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))
                    textSize = 26f
                    typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(Typeface.MONOSPACE, 600, false) else Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    isCursorVisible = false
                    // Shift the digits so the glyph centre sits on the vertical centre of the field
                    val bounds = Rect()
                    paint.getTextBounds("0", 0, 1, bounds)
                    val metrics = paint.fontMetrics
                    // Bounds are measured from the baseline, where top is negative. So fontHeight
                    // and lineSpacing are twice the offsets of the glyph centre and the line-box
                    // centre.
                    val fontHeight = bounds.top + bounds.bottom
                    val lineSpacing = metrics.ascent + metrics.descent
                    // For example, with bounds top −20, bottom 0, ascent −24 and descent 6: −10 −
                    // (−9) = −1. That gives 2 px of top padding and 0 bottom, which moves the
                    // digits down to the centre.
                    val offset = (fontHeight / 2f - lineSpacing / 2f).roundToInt()
                    setPadding(ui.dp(16), Math.max(0, offset * -2), ui.dp(16), Math.max(0, offset * 2))
                    setHintTextColor(VpnUtils.withAlpha(Color.WHITE, 0.22f))
                    setAutofillHints("smsOTPCode")
                    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
                    imeOptions = EditorInfo.IME_ACTION_DONE
                    accessibilityDelegate = HintAccessibilityDelegate(codeHint)
                }
                stepContainer.addView(codeInput, ui.createLayoutParams(MATCH_PARENT, ui.dp(56), topMargin = 12))
                val passwordRow = ui.createRow()
                val passwordLabel = ui.createTextView(
                    resolveString(if (resetFlow) R.string.new_password else R.string.create_password),
                    13f, VpnUtils.withAlpha(Color.WHITE, 0.75f), 500
                )
                passwordRow.addView(passwordLabel, ui.createLayoutParams(0, WRAP_CONTENT, 1f))
                passwordRow.addView(
                    ui.createTextView(resolveString(R.string.password_min_hint), 12.5f, VpnUtils.withAlpha(Color.WHITE, 0.5f)),
                    ui.createLayoutParams(WRAP_CONTENT, WRAP_CONTENT, startMargin = 8)
                )
                stepContainer.addView(passwordRow, ui.createLayoutParams(MATCH_PARENT, WRAP_CONTENT, topMargin = 14))
                val newPasswordInput = createInputField(null).apply {
                    // A generated id is needed because labelFor refers to the field by id.
                    id = View.generateViewId()
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    typeface = ui.getTypeface(400)
                    setAutofillHints("newPassword")
                    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
                    imeOptions = EditorInfo.IME_ACTION_DONE
                }
                // Links the label to the field, so accessibility services read the label when the
                // field gains focus.
                passwordLabel.labelFor = newPasswordInput.id
                stepContainer.addView(wrapPasswordField(newPasswordInput), ui.createLayoutParams(MATCH_PARENT, ui.dp(48), topMargin = 6))
                val actionLabel = resolveString(if (resetFlow) R.string.save_and_sign_in else if (newAccount) R.string.create_account else R.string.sign_in)
                val submitButton = createPrimaryButton(actionLabel, true)
                val resendButton = createTextButton("").apply { fontFeatureSettings = "tnum" }
                // The resend button is created before pendingJob so its ResendTimer can be built
                // around it.
                pendingJob = CodeSubmitAction(this, submitButton, codeInput, newPasswordInput, ResendTimer(this, resendButton))
                codeInput.addTextChangedListener(TextChangeListener(ActionHandler(codeInput, this, newPasswordInput, 3)))
                newPasswordInput.addTextChangedListener(TextChangeListener(AuthCallback(this, 1)))
                codeInput.setOnEditorActionListener(EnterKeyListener(2, SubmitAction(submitButton, codeInput, newPasswordInput, 0)))
                newPasswordInput.setOnEditorActionListener(EnterKeyListener(2, ClickPerformer(submitButton, 1)))
                submitButton.setOnClickListener(InputSubmitListener(codeInput, newPasswordInput, this, submitButton, actionLabel))
                stepContainer.addView(submitButton, ui.createLayoutParams(MATCH_PARENT, ui.dp(48), topMargin = 18))
                resendButton.setOnClickListener(ScreenClickHandler(this, resendButton, codeInput, 4))
                stepContainer.addView(
                    resendButton,
                    ui.createLayoutParams(WRAP_CONTENT, ui.dp(36), topMargin = 8, gravity = Gravity.CENTER_HORIZONTAL)
                )
                val spamHintView = ui.createTextView(resolveString(R.string.code_spam_hint), 13f, VpnUtils.withAlpha(Color.WHITE, 0.55f))
                spamHintView.gravity = Gravity.CENTER
                stepContainer.addView(spamHintView, ui.createLayoutParams(MATCH_PARENT, WRAP_CONTENT, topMargin = 4))
                codeInput.post(MainUiTask(this, codeInput, 8))
            }
        }

        // Runs the new step's pendingJob once; for WELCOME this is the empty lambda set above.
        pendingJob()
        // Step changes can cross the WELCOME boundary, so the back-callback registration is
        // rechecked here.
        updateBackCallback()
        if (newStep != AuthStep.WELCOME) {
            // Prepares the sign-in challenge for the service endpoint; an unusable endpoint is skipped
            val challenges = (host.activity as MainActivity).api.challenge
            // A normalisation failure is caught and turned into null, so showStep still finishes
            // and the challenge is simply not requested.
            val base = try {
                EndpointHelper.normalizeServiceUrl("https://203.0.113.123")
            } catch (e: Exception) {
                null
            }
            if (base != null) {
                challenges.ensureChallenge(base)
            }
        }
        if (newStep == AuthStep.WELCOME) {
            // Returning to WELCOME hides the keyboard and moves focus to the focusable column, so
            // no input keeps focus from the previous step.
            activity.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(root.windowToken, 0)
            contentLayout.requestFocus()
        }
    }

    /**
     * Gives the background the distance still left to scroll. For example, content 2000 px in a
     * 1500 px view gives a maximum of 500; at scrollY 200 the offset is 300. When the content is
     * shorter than the view, both clamps yield 0.
     */
    fun updateScrollOffset() {
        if (finished || imeVisible) return
        val maxScroll = contentLayout.height - scrollView.height
        var delta = (maxScroll.coerceAtLeast(0) - scrollView.scrollY).coerceAtLeast(0)
        val offset = delta.toFloat()
        // The drawable is invalidated only when the value changes, which avoids a redraw on every
        // scroll event with the same offset.
        if (background.scrollOffset != offset) { background.scrollOffset = offset; background.invalidateSelf() }
    }

    /**
     * On Android 13 and later, registers a back callback while the screen is unfinished and off
     * WELCOME, and unregisters it otherwise. The stored reference keeps registration to a single
     * callback at a time.
     */
    fun updateBackCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val needed = !finished && step != AuthStep.WELCOME
        val registered = insetsCallback
        if (needed && registered == null) insetsCallback = BackCallbacks.registerBackCallback(activity) { handleBack() }
        else if (!needed && registered != null) {
            BackCallbacks.unregisterBackCallback(activity, registered)
            insetsCallback = null
        }
    }

    /**
     * Returns true when the back press was handled here. On WELCOME or after completion it returns
     * false so the host handles it. While busy it returns true but stays on the current step.
     */
    fun handleBack(): Boolean {
        if (finished) return false
        val target = when (step) {
            AuthStep.WELCOME -> null
            AuthStep.EMAIL -> AuthStep.WELCOME
            AuthStep.PASSWORD, AuthStep.CODE -> AuthStep.EMAIL
        }
        if (target == null || busy) return target != null
        if (step == AuthStep.EMAIL) showStep(AuthStep.WELCOME, null)
        else {
            if (busy) return true
            // Going back from the password or code step refills the email field with the chosen
            // address and clears newAccount, resetFlow and the resend deadline. createFlow is
            // kept, so the email step keeps its sign-in or create wording.
            typedText = chosenEmail
            resetFlow = false
            newAccount = false
            resendDeadline = 0L
            showStep(AuthStep.EMAIL, null)
        }
        return true
    }

    companion object {
        /**
         * Visits, depth-first, every Button tagged "pill" inside layout, recursing only into
         * nested LinearLayouts. Children of other containers, such as the FrameLayout around a
         * password field, are not searched.
         */
        fun forEachPillButton(layout: LinearLayout, visitor: (View) -> Unit) {
            for (index in 0 until layout.childCount) {
                when (val child = layout.getChildAt(index)) {
                    is Button -> if (child.tag == "pill") visitor(child)
                    is LinearLayout -> forEachPillButton(child, visitor)
                }
            }
        }
    }
}

// ViewFactory is Java, so it has neither default nor named arguments; these give this screen its Kotlin call forms.
private fun ViewFactory.createLayoutParams(width: Int, height: Int, weight: Float = 0f, topMargin: Int = 0, bottomMargin: Int = 0,
    startMargin: Int = 0, endMargin: Int = 0, gravity: Int = -1): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(width, height, weight).also {
        // Margins are given in dp and converted here, so topMargin = 30 becomes dp(30) pixels.
        it.topMargin = dp(topMargin); it.bottomMargin = dp(bottomMargin); it.marginStart = dp(startMargin); it.marginEnd = dp(endMargin)
        // −1 marks "no gravity", leaving the LayoutParams' own default gravity in place.
        if (gravity != -1) it.gravity = gravity
    }
private fun ViewFactory.createTextView(value: CharSequence, sizeSp: Float, color: Int) = createTextView(value, sizeSp, color, 400)
private fun ViewFactory.createRoundedRect(fillColor: Int, cornerRadiusDp: Float, strokeColor: Int? = null) =
    createRoundedRect(fillColor, cornerRadiusDp, strokeColor, 1f)
private fun ViewFactory.createRipple(content: android.graphics.drawable.Drawable?, cornerRadiusDp: Float) =
    createRipple(content, cornerRadiusDp, VpnUtils.currentTheme.rippleColor)
