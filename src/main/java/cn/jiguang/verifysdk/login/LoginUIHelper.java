/*
 * Builds the authorization login screen in code from the SDK's shared custom UI config and
 * installs it as an Activity's content view. showAuthPage drives the whole build: window and
 * status-bar flags, optional dialog sizing, a root layout, a nav bar, then a main layout with the
 * logo, the content block (phone number, slogan, and a login button that holds a loading spinner),
 * the privacy row, and finally the custom views from the config. Most placement methods read a
 * config offset where -1 means "use the default alignment"; any other value anchors the view to a
 * parent edge and becomes its margin. The privacy text is first assembled as one string, and
 * buildPrivacyText then finds each clause's span range by adding up the same piece lengths in the
 * same order. loginButtonLayout and loadingView are assigned only while showAuthPage builds the
 * content, so the loading methods depend on it having run first.
 */
package cn.jiguang.verifysdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.VerifySDK;
import cn.jiguang.verifysdk.core.AuthCallback;
import cn.jiguang.verifysdk.core.CustomViewItem;
import cn.jiguang.verifysdk.net.ResourceUtils;
import cn.jiguang.verifysdk.net.VerifyLog;

import java.util.List;

public class LoginUIHelper {
    /**
     * Read once in the constructor; every builder method reads this same instance, except
     * createNavBar, which fetches the config from the SDK singleton itself.
     */
    JVerifyUIConfig uiConfig;

    /**
     * Assigned in createContentLayout and stays null until showAuthPage has built the content;
     * startLoading and stopLoading toggle its clickability.
     */
    RelativeLayout loginButtonLayout;
    /**
     * Child of loginButtonLayout, created in createContentLayout; null until then.
     */
    LoadingView loadingView;
    CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private AuthCallback authCallback;

    private String logoPath;
    private String phoneNumber;
    private View.OnClickListener loginClickListener;

    private OperatorType operator;

    /**
     * Only stores its arguments. No views are built until showAuthPage receives an Activity.
     */
    public LoginUIHelper(OperatorType operator, String phoneNumber, View.OnClickListener loginClickListener, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.phoneNumber = phoneNumber;
        this.operator = operator;
        this.loginClickListener = loginClickListener;
        this.checkedChangeListener = checkedChangeListener;

        this.uiConfig = VerifySDK.getInstance().getCustomUIConfig();

    }


    /**
     * Converts dp to whole pixels by rounding density * dp. The layout sentinels MATCH_PARENT (-1)
     * and WRAP_CONTENT (-2) pass through unchanged, so config values of -1 stay -1. Example:
     * density 3.0 and 10 dp gives 30.5, which is cast to 30. For negative dp the cast truncates
     * toward zero: density 2 and -5 dp gives -9.5, which becomes -9. If reading the display
     * metrics throws, the raw dp value is returned as pixels.
     */
    public static int dpToPx(Context context, float dp) {

        try {
            // The float is compared with the int constants, so exactly -1 or -2 skips scaling.
            // These values can then still be used as MATCH_PARENT or WRAP_CONTENT sizes and as the
            // -1 "unset" offsets.
            if (dp == ViewGroup.LayoutParams.MATCH_PARENT || dp == ViewGroup.LayoutParams.WRAP_CONTENT) {
                return (int) dp;
            }
            // The 0.5 rounds positive values to the nearest pixel before the int cast.
            float value = context.getResources().getDisplayMetrics().density * dp + 0.5f;
            return (int) value;
        } catch (Exception e) {
            return (int) dp;
        }
    }

    /**
     * Places one span over each clause title inside text that createPrivacyLayout has already
     * assembled. It finds each range by adding the lengths of the config pieces in the order they
     * were concatenated, so both methods must keep the same piece order. A range past the text
     * length makes setSpan throw. The clause branches here are chosen by which dialogs exist,
     * while the text branches are chosen by which clause names are non-empty. The offsets line up
     * only when a clause has a name exactly when it has a URL.
     */
    private static SpannableString buildPrivacyText(JVerifyUIConfig uiConfig,
                                                    OperatorType operator,
                                                    String text,
                                                    ClauseWebDialog operatorDialog,
                                                    ClauseWebDialog clauseOneDialog,
                                                    ClauseWebDialog clauseTwoDialog
    ) {
        SpannableString spannableString = new SpannableString(text);

        OperatorSpan opSpan = new OperatorSpan(operatorDialog);
        
        ClauseOneSpan clauseOneSpan = null;
        if (clauseOneDialog != null) {
            clauseOneSpan = new ClauseOneSpan(clauseOneDialog);
        }
        ClauseTwoSpan clauseTwoSpan = null;
        if (clauseTwoDialog != null) {
            clauseTwoSpan = new ClauseTwoSpan(clauseTwoDialog);
        }

        // The operator clause starts right after the configured leading text. Example: a
        // 5-character prefix and a 10-character operator title give the range 5..15.
        int start = uiConfig.getPrivacyClauseStart().length();
        int end = start;

        // Each length must equal the title that createPrivacyLayout appends for the same operator.
        // With a null operator the range is empty (end == start).
        if (operator == OperatorType.OPERATOR_CU) {
            end = start + "联通统一认证服务条款".length();
        } else if (operator == OperatorType.OPERATOR_CT) {
            end = start + "天翼账号服务与隐私协议".length();
        } else if (operator == OperatorType.OPERATOR_CM) {
            end = start + "中国移动认证服务条款".length();
        }

        // book title marks around the operator clause
        if (uiConfig.isPrivacyWithBookTitleMark()) {
            // The opening and closing marks add one character each. Example: 5..15 becomes 5..17.
            end += 2;
        }
        // SPAN_EXCLUSIVE_INCLUSIVE means text inserted at the range's end becomes part of the
        // span, while text inserted at its start does not.
        spannableString.setSpan(opSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Each later range skips the connector text before it. Example: the operator span ends at
        // 17, And1 has length 1 and the clause name has length 6, so clause one covers 18..24. If
        // And2 has length 1 and the second name has length 4, clause two covers 25..29.
        if (clauseOneDialog != null && clauseTwoDialog != null) {
            start = end + uiConfig.getPrivacyClauseAnd1().length();
            end = start + uiConfig.getClauseName().length();
            spannableString.setSpan(clauseOneSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            start = end + uiConfig.getPrivacyClauseAnd2().length();
            end = start + uiConfig.getClauseNameTwo().length();
            spannableString.setSpan(clauseTwoSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } else if (clauseOneDialog != null) {
            start = end + uiConfig.getPrivacyClauseAnd1().length();
            end = start + uiConfig.getClauseName().length();
            spannableString.setSpan(clauseOneSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } else if (clauseTwoDialog != null) {
            // When only the second clause is shown, it follows the first connector (And1),
            // matching the text built in createPrivacyLayout.
            start = end + uiConfig.getPrivacyClauseAnd1().length();
            end = start + uiConfig.getClauseNameTwo().length();
            spannableString.setSpan(clauseTwoSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        return spannableString;
    }

    /**
     * logo图片布局
     */
    private ImageView createLogoView(Context context, JVerifyUIConfig uiConfig, String logo) {

        // The size comes from the config in dp. An X offset of -1 centers the logo horizontally;
        // any other value aligns it left with that margin.
        ImageView logoView = new ImageView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPx(context, uiConfig.getLogoWidth()), dpToPx(context, uiConfig.getLogoHeight()));
        if (uiConfig.getLogoOffsetX() != -1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        } else {
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        }

        // Any bottom offset other than -1 pins the logo to the parent bottom. Otherwise the logo
        // is laid out below the view with id 1002, the nav bar's id.
        if (uiConfig.getLogoOffsetBottomY() != -1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, 1002);
        }

        int sy = uiConfig.getLogoOffsetY();
        // Dialog mode pushes the logo 50 dp further down than the configured top offset.
        if (uiConfig.isDialogMode()) {
            sy += 50;
        }
        // Unset offsets are -1, and dpToPx passes them through, so they become -1 px margins.
        layoutParams.setMargins(dpToPx(context, uiConfig.getLogoOffsetX()), dpToPx(context, sy), 0, dpToPx(context, uiConfig.getLogoOffsetBottomY()));
        logoView.setLayoutParams(layoutParams);
        logoView.setId(1003);

        // INVISIBLE rather than GONE, so the logo still takes up its space in the layout.
        if (uiConfig.isLogoHidden()) {
            logoView.setVisibility(View.INVISIBLE);
        } else {

            // The app icon is the default, used when no logo name is given or the named resource
            // can't be loaded.
            Drawable drawable = ResourceUtils.getAppIcon(context);


            int iconId = 0;
            // Lookup failures are only logged. If getResourceId throws, iconId stays 0 and the app
            // icon is used.
            if (!TextUtils.isEmpty(logo)) {
                try {
                    iconId = ResourceUtils.getResourceId(context, logo);
                    drawable = context.getResources().getDrawable(iconId);
                } catch (Throwable e) {
                    VerifyLog.traceLog("LoginUIHelper", "logo Image :" + logo + " not found, error is:" + e);
                }
            }
            // A resolved id is applied as a resource. Otherwise the fallback drawable is used.
            if (iconId != 0) {
                logoView.setBackgroundResource(iconId);
            } else if (drawable == null) {
                // With no logo resource and no app icon, this throws. showAuthPage catches the
                // exception and returns false.
                throw new Resources.NotFoundException("app icon resource not found ");
            } else {
                logoView.setBackgroundDrawable(drawable);
            }
        }

        return logoView;
    }


    /**
     * 协议布局
     */
    private LinearLayout createPrivacyLayout(Context context, JVerifyUIConfig uiConfig, OperatorType operator, CompoundButton.OnCheckedChangeListener checkedChangeListener) {


        String clauseUrl = uiConfig.getClauseUrl();
        String clauseUrlTwo = uiConfig.getClauseUrlTwo();

        // Picks the page shown by the operator's clause dialog. For a null operator the URL stays
        // empty.
        String targetUrl = "";
        if (operator == OperatorType.OPERATOR_CU) {
            targetUrl = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
        } else if (operator == OperatorType.OPERATOR_CT) {
            targetUrl = "https://e.189.cn/sdk/agreement/detail.do?hidetop=true";
        } else if (operator == OperatorType.OPERATOR_CM) {
            targetUrl = "http://wap.cmpassport.com/resources/html/contract.html";
        }

        // Up to three dialogs are created here but not shown. The spans built in buildPrivacyText
        // receive them. Each dialog also gets its own key listener tied to this helper.
        ClauseWebDialog operatorDialog = new ClauseWebDialog(context, android.R.style.Theme_Translucent_NoTitleBar, targetUrl);
        operatorDialog.setOnKeyListener(new OperatorKeyListener(this, operatorDialog));

        ClauseWebDialog clauseOneDialog = null;
        // A clause dialog exists only when its URL is non-empty, and buildPrivacyText uses that to
        // decide which clause ranges to mark.
        if (!TextUtils.isEmpty(clauseUrl)) {
            clauseOneDialog = new ClauseWebDialog(context, android.R.style.Theme_Translucent_NoTitleBar, clauseUrl);
            clauseOneDialog.setOnKeyListener(new ClauseOneKeyListener(this, clauseOneDialog));
        }

        ClauseWebDialog clauseTwoDialog = null;
        if (!TextUtils.isEmpty(clauseUrlTwo)) {
            clauseTwoDialog = new ClauseWebDialog(context, android.R.style.Theme_Translucent_NoTitleBar, clauseUrlTwo);
            clauseTwoDialog.setOnKeyListener(new ClauseTwoKeyListener(this, clauseTwoDialog));
        }

        LinearLayout privacyLayout = new LinearLayout(context);
        privacyLayout.setOrientation(LinearLayout.HORIZONTAL);
        privacyLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The default horizontal inset is 52 dp on each side.
        int left = dpToPx(context, 52);
        int right = dpToPx(context, 52);
        if (uiConfig.getPrivacyOffsetX() != -1) {
            left = dpToPx(context, uiConfig.getPrivacyOffsetX());
            // The right inset is computed so that left and right always add up to twice the 52 dp
            // default. Example: density 2 and an X offset of 20 dp give left 40 px and right 208 -
            // 40 = 168 px.
            right = dpToPx(context, 52) * 2 - left;
        }

        if (uiConfig.getPrivacyTopOffsetY() != -1) {
            layoutParams.addRule(RelativeLayout.BELOW, 1002);
        } else {
            // MATCH_PARENT is -1, the same value as RelativeLayout.TRUE, so this anchor works as a
            // plain align-to-bottom rule.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        layoutParams.setMargins(left, dpToPx(context, uiConfig.getPrivacyTopOffsetY()), right, dpToPx(context, uiConfig.getPrivacyOffsetY()));
        privacyLayout.setLayoutParams(layoutParams);


        // The box is checked before the listener is attached, so this initial state does not
        // notify the listener. Only the toggle below can.
        final CheckBox privacyCheckBox = new CheckBox(context);
        privacyCheckBox.setChecked(true);
        privacyCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        // A 30 dp wide wrapper around the box; its click listener is given the checkbox.
        RelativeLayout.LayoutParams checkLayoutParams = new RelativeLayout.LayoutParams(dpToPx(context, 30), RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout privacyCheckLayout = new RelativeLayout(context);
        privacyCheckLayout.setLayoutParams(checkLayoutParams);
        privacyCheckLayout.setOnClickListener(new PrivacyCheckToggle(this, privacyCheckBox));

        RelativeLayout.LayoutParams checkBoxLayoutParams = new RelativeLayout.LayoutParams(dpToPx(context, uiConfig.getPrivacyCheckboxSize()),
                dpToPx(context, uiConfig.getPrivacyCheckboxSize()));
        int topMargin = 0;
        // The box is either centered vertically or placed 5 dp from the wrapper's top. It is
        // always right-aligned against the text.
        if (uiConfig.isPrivacyCheckboxInCenter()) {
            checkBoxLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            topMargin = dpToPx(context, 5);
        }

        checkBoxLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        checkBoxLayoutParams.setMargins(0, topMargin, 0, 0);
        privacyCheckBox.setLayoutParams(checkBoxLayoutParams);
        privacyCheckBox.setId(1009);

        privacyCheckLayout.addView(privacyCheckBox);
        privacyLayout.addView(privacyCheckLayout);

        TextView privacyText = new TextView(context);
        privacyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiConfig.getPrivacyTextSize());
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        textLayoutParams.setMargins(dpToPx(context, 5), 0, 0, 0);
        privacyText.setLayoutParams(textLayoutParams);
        privacyLayout.addView(privacyText);

        privacyText.setTextColor(uiConfig.getClauseBaseColor());

        // Builds the visible text as: start text, operator title (with optional marks), the
        // optional clauses with their connectors, then the end text. buildPrivacyText's offsets
        // depend on this exact order.
        String middle = uiConfig.getPrivacyClauseStart();
        StringBuilder operatorClause = new StringBuilder();
        if (operator == OperatorType.OPERATOR_CT) {
            operatorClause.append("天翼账号服务与隐私协议");
        } else if (operator == OperatorType.OPERATOR_CU) {
            operatorClause.append("联通统一认证服务条款");
        } else if (operator == OperatorType.OPERATOR_CM) {
            operatorClause.append("中国移动认证服务条款");
        }
        if (uiConfig.isPrivacyWithBookTitleMark()) {
            operatorClause.insert(0, "《").append("》");
        }
        middle += operatorClause.toString();

        // Both clauses use And1 and And2. A single clause, whichever one it is, uses only And1.
        if (!TextUtils.isEmpty(uiConfig.getClauseName()) && !TextUtils.isEmpty(uiConfig.getClauseNameTwo())) {
            middle += uiConfig.getPrivacyClauseAnd1() + uiConfig.getClauseName() + uiConfig.getPrivacyClauseAnd2() + uiConfig.getClauseNameTwo();
        } else if (!TextUtils.isEmpty(uiConfig.getClauseName())) {
            middle += uiConfig.getPrivacyClauseAnd1() + uiConfig.getClauseName();
        } else if (!TextUtils.isEmpty(uiConfig.getClauseNameTwo())) {
            middle += uiConfig.getPrivacyClauseAnd1() + uiConfig.getClauseNameTwo();
        }

        String privacyEnd = uiConfig.getPrivacyClauseEnd();
        middle += privacyEnd;

        // The spans must be applied to the finished string, because their offsets cover the whole
        // text, including the end text.
        SpannableString s = buildPrivacyText(uiConfig, operator, middle, operatorDialog, clauseOneDialog, clauseTwoDialog);
        privacyText.setText(s);

        privacyText.setLineSpacing(8, 1);
        // A transparent highlight stops a tapped clause from showing a colored press background.
        privacyText.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
        // LinkMovementMethod sends taps inside the text to the clickable spans at the touched
        // offset.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        if (uiConfig.isPrivacyTextGravityCenter()) {
            privacyText.setGravity(Gravity.CENTER);
        } else {
            privacyText.setGravity(Gravity.CENTER_VERTICAL);
        }


        // An empty ColorDrawable replaces the default checkbox button, so only the background
        // resource below draws the box.
        privacyCheckBox.setButtonDrawable(new ColorDrawable());

        // If the configured checked image can't be resolved, a built-in resource name is used
        // instead.
        int srcId;
        try {
            srcId = ResourceUtils.getResourceId(context, uiConfig.getCheckedImgPath());
        } catch (Exception e) {
            srcId = ResourceUtils.getResourceId(context, "umcsdk_check_image");
        }

        privacyCheckBox.setBackgroundResource(srcId);

        // The box starts checked. When the config's privacy state is false, toggle() unchecks it,
        // and because the listener is already attached, it receives false here.
        if (!uiConfig.privacyState()) {
            privacyCheckBox.toggle();
        }

        // INVISIBLE, so the 30 dp wrapper still takes its width and can still be clicked.
        if (uiConfig.isPrivacyCheckboxHidden()) {
            privacyCheckBox.setVisibility(View.INVISIBLE);
        }

        return privacyLayout;
    }


    /**
     * Fills the full area with the phone number, the slogan and the login button. As a side effect
     * it sets the loginButtonLayout and loadingView fields that the loading methods use.
     */
    private RelativeLayout createContentLayout(Context context) {
        RelativeLayout contentLayout = new RelativeLayout(context);
        contentLayout.setId(1004);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(layoutParams);

        contentLayout.addView(createPhoneNumberView(context));
        contentLayout.addView(createSloganView(context, uiConfig, operator));

        // Stored in the field so that startLoading and stopLoading can disable and re-enable
        // clicks later.
        loginButtonLayout = createLoginButton(context, uiConfig, loginClickListener);

        // The spinner is nested inside the button, so it is drawn over the button's right edge.
        loadingView = createLoadingView(context);
        loginButtonLayout.addView(loadingView);
        contentLayout.addView(loginButtonLayout);

        return contentLayout;
    }


    /**
     * Builds a RelativeLayout that acts as the login button, with a centered label and a
     * background resource. Click handling goes on the layout itself, not on the label.
     */
    private RelativeLayout createLoginButton(Context context, JVerifyUIConfig uiConfig, View.OnClickListener loginListener) {

        RelativeLayout loginButtonLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams loginButtonLayoutParams = new RelativeLayout.LayoutParams(dpToPx(context, uiConfig.getLogBtnWidth()),
                dpToPx(context, uiConfig.getLogBtnHeight()));

        // The same -1 convention as the other views: any other X offset left-aligns the button
        // with that margin; -1 centers it.
        int leftMargin = 0;
        if (uiConfig.getLogBtnOffsetX() != -1) {
            leftMargin = dpToPx(context, uiConfig.getLogBtnOffsetX());
            loginButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            loginButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        // Any bottom offset other than -1 pins the button to the parent bottom. Otherwise it is
        // laid out below the view with id 1002.
        if (uiConfig.getLogBtnBottomOffsetY() != -1) {
            loginButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            loginButtonLayoutParams.addRule(RelativeLayout.BELOW, 1002);
        }

        // The top and bottom margins come straight from the config, so unset -1 values become -1
        // px.
        loginButtonLayoutParams.setMargins(leftMargin, dpToPx(context, uiConfig.getLogBtnOffsetY()), 0, dpToPx(context, uiConfig.getLogBtnBottomOffsetY()));

        loginButtonLayout.setLayoutParams(loginButtonLayoutParams);
        loginButtonLayout.setId(1007);

        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView loginBtnTextView = new TextView(context);
        loginBtnTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiConfig.getLogBtnTextSize());

        loginBtnTextView.setLayoutParams(textLayoutParams);
        loginBtnTextView.setText(uiConfig.getLogBtnText());
        loginBtnTextView.setTextColor(uiConfig.getLogBtnTextColor());
        loginButtonLayout.addView(loginBtnTextView);

        // Throwable is caught here, so any failure to resolve the configured background falls back
        // to a built-in resource.
        int srcId;
        try {
            srcId = ResourceUtils.getResourceId(context, uiConfig.getLogBtnBackgroundPath());
        } catch (Throwable e) {

            srcId = ResourceUtils.getResourceId(context, "umcsdk_login_btn_bg");
        }

        loginButtonLayout.setBackgroundResource(srcId);


        // A null listener leaves the button unclickable until a listener is set elsewhere.
        if (loginListener != null) {
            loginButtonLayout.setOnClickListener(loginListener);
        }
        return loginButtonLayout;
    }


    /**
     * Static, and reads the config from the SDK singleton rather than a helper field. It builds a
     * 49 dp bar with a return button and a centered title, and gives the bar id 1002, which other
     * views reference in their BELOW rules.
     */
    static RelativeLayout createNavBar(Context context, boolean transparentTheme, String title, View.OnClickListener backListener) {

        JVerifyUIConfig uiConfig = VerifySDK.getInstance().getCustomUIConfig();

        RelativeLayout navLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams navLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 49));
        navLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.LayoutParams.MATCH_PARENT);
        navLayout.setLayoutParams(navLayoutParams);

        ImageButton navReturnButton = new ImageButton(context);
        RelativeLayout.LayoutParams navReturnButtonLayoutParams = new RelativeLayout.LayoutParams(dpToPx(context, uiConfig.getNavReturnBtnWidth()),
                dpToPx(context, uiConfig.getNavReturnBtnHeight()));

        // The button is centered vertically only when no Y offset is configured. Otherwise its top
        // margin places it.
        if (uiConfig.getNavReturnBtnOffsetY() == -1) {
            navReturnButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        // A right offset of -1 keeps the button on the left. Any other value moves it to the right
        // edge with that margin.
        if (uiConfig.getNavReturnBtnRightOffsetX() == -1) {
            navReturnButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            navReturnButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        navReturnButtonLayoutParams.setMargins(dpToPx(context, uiConfig.getNavReturnBtnOffsetX()), dpToPx(context, uiConfig.getNavReturnBtnOffsetY()), dpToPx(context, uiConfig.getNavReturnBtnRightOffsetX()), 0);
        navReturnButton.setLayoutParams(navReturnButtonLayoutParams);
        if (backListener != null) {
            navReturnButton.setOnClickListener(backListener);
        }
        navReturnButton.setId(1001);

        // A transparent background, so only the image resource set below is visible on the bar.
        navReturnButton.setBackgroundColor(Color.TRANSPARENT);

        if (uiConfig.isNavReturnBtnHidden()) {
            navReturnButton.setVisibility(View.GONE);
        }

        TextView navTextView = new TextView(context);
        RelativeLayout.LayoutParams navTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        navTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        navTextView.setLayoutParams(navTextLayoutParams);
        navTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiConfig.getNavTextSize());

        navLayout.addView(navReturnButton);

        navLayout.addView(navTextView);
        // 1002 is the id that the logo, phone number, login button, privacy row and main layout
        // refer to when laid out below the bar.
        navLayout.setId(1002);

        navLayout.setBackgroundColor(uiConfig.getNavColor());

        navTextView.setText(title);
        navTextView.setTextColor(uiConfig.getNavTextColor());

        int srcId;
        try {
            srcId = ResourceUtils.getResourceId(context, uiConfig.getNavReturnImgPath());
        } catch (Exception e) {
            srcId = ResourceUtils.getResourceId(context, "umcsdk_return_bg");

        }
        navReturnButton.setImageResource(srcId);
        navReturnButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Applied after the configured nav color, so a transparent theme overrides that color.
        if (transparentTheme) {
            navLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // GONE removes the bar from the layout, so views laid out below it move up.
        if (uiConfig.isNavHidden()) {
            navLayout.setVisibility(View.GONE);
        }

        return navLayout;
    }


    /**
     * Places the slogan, which is left-aligned when an X offset is set and otherwise centered. It
     * is pinned to the parent bottom when a bottom offset is set and otherwise to the parent top.
     * The text depends on the operator and stays empty for a null operator.
     */
    private TextView createSloganView(Context context, JVerifyUIConfig uiConfig, OperatorType operator) {
        TextView sloganTextView = new TextView(context);

        RelativeLayout.LayoutParams sloganTextLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (uiConfig.getSloganOffsetX() != -1) {
            sloganTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            sloganTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        if (uiConfig.getSloganBottomOffsetY() != -1) {
            sloganTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            sloganTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        sloganTextLayoutParams.setMargins(dpToPx(context, uiConfig.getSloganOffsetX()), dpToPx(context, uiConfig.getSloganOffsetY()), 0, dpToPx(context, uiConfig.getSloganBottomOffsetY()));

        sloganTextView.setLayoutParams(sloganTextLayoutParams);
        sloganTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiConfig.getSloganTextSize());
        sloganTextView.setTextColor(uiConfig.getSloganTextColor());
        sloganTextView.setId(1006);

        if (operator == OperatorType.OPERATOR_CU) {
            sloganTextView.setText("中国联通提供认证服务");
        } else if (operator == OperatorType.OPERATOR_CT) {
            sloganTextView.setText("天翼账号提供认证服务");
        } else if (operator == OperatorType.OPERATOR_CM) {
            sloganTextView.setText("中国移动提供认证服务");
        }

        if (uiConfig.isSloganHidden()) {
            sloganTextView.setVisibility(View.GONE);
        }
        return sloganTextView;
    }


    /**
     * Resizes the Activity window to the configured dialog size in pixels. Bottom gravity takes
     * the place of the Y offset, so the Y offset is ignored when the dialog is at the bottom.
     */
    private void applyDialogLayout(Activity context, JVerifyUIConfig uiConfig) {
        Window window = context.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = LoginUIHelper.dpToPx(context.getApplicationContext(), uiConfig.getDialogWidth());
            params.height = LoginUIHelper.dpToPx(context.getApplicationContext(), uiConfig.getDialogHeight());
            params.x = LoginUIHelper.dpToPx(context, uiConfig.getDialogOffsetX());
            if (uiConfig.isDialogBottom()) {
                params.gravity = Gravity.BOTTOM;
            } else {
                params.y = LoginUIHelper.dpToPx(context, uiConfig.getDialogOffsetY());
            }
            window.setAttributes(params);
        }
    }


    /**
     * Moves the config's nav-bar custom views into the bar. In dialog mode no bar exists,
     * navLayout is null, and these views are skipped.
     */
    private void addNavCustomViews(Context context, RelativeLayout navLayout, JVerifyUIConfig uiConfig) {
        List<CustomViewItem> customViews = uiConfig.getCustomViews();

        // Each item is wrapped in its own try, so one failing view is logged and the rest are
        // still added.
        for (CustomViewItem customVIewItem : customViews) {
            try {
                View navCustomView = customVIewItem.view;
                if (customVIewItem.inNavBar && navLayout != null) {
                    navCustomView.setOnClickListener(new NavCustomViewClick(this, customVIewItem, context, navCustomView));
                    // A View can have only one parent, and addView throws if it is still attached,
                    // for example from a previous auth page.
                    ViewParent viewParent = navCustomView.getParent();
                    if (viewParent instanceof ViewGroup) {
                        ((ViewGroup) viewParent).removeView(navCustomView);
                    }

                    navLayout.addView(navCustomView);
                }
            } catch (Throwable e) {
                VerifyLog.errorLog("LoginUIHelper", "addNavCustomView error:" + e);
            }
        }

    }


    /**
     * Applies the status-bar settings to the window. Each step is gated by an API level, and the
     * later steps can override the earlier ones.
     */
    public static void applyStatusBar(Window window, JVerifyUIConfig uiConfig, int navGationColor) {
        if (uiConfig.isStatusBarHidden()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // Cleared first, so the flag is present only when the condition below holds.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // && binds tighter than ||, so this is true for a transparent status bar, or for a
            // transparent nav bar when the status bar follows the nav color outside dialog mode.
            if (uiConfig.isStarusBarTransparent() || uiConfig.isNavTransparent()
                    && uiConfig.isStatusBarColorWithNav() && !uiConfig.isDialogMode()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

        }

        // The light-status-bar flag draws dark icons. setSystemUiVisibility replaces all earlier
        // UI visibility flags with these two.
        if (uiConfig.isStatusBarDarkMode() && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
        }

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                && uiConfig.isStatusBarColorWithNav() && !uiConfig.isDialogMode()) {
            window.setStatusBarColor(navGationColor);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }


    }

    /**
     * Adds the config's non-nav custom views to the main layout. Their click listeners capture the
     * callback passed in, which may be null if setAuthCallback has not been called yet.
     */
    private static void addCustomViews(RelativeLayout contentLayout, JVerifyUIConfig uiConfig, AuthCallback listener) {
        List<CustomViewItem> customViews = uiConfig.getCustomViews();

        for (CustomViewItem customViewItem : customViews) {
            try {
                View view = customViewItem.view;

                // Nav-bar items are skipped here because addNavCustomViews handles them.
                if (!customViewItem.inNavBar) {
                    view.setOnClickListener(new CustomViewClick(listener, customViewItem));
                    ViewParent viewParent = view.getParent();
                    if (viewParent instanceof ViewGroup) {
                        ((ViewGroup) viewParent).removeView(view);
                    }

                    contentLayout.addView(view);
                }
            } catch (Throwable e) {
                VerifyLog.errorLog("LoginUIHelper", "addCustomView error:" + e);
            }
        }
    }


    /**
     * Shows the phone number given to the constructor, sized and placed with the same -1 offset
     * convention as the login button.
     */
    private TextView createPhoneNumberView(Context context) {
        TextView phoneNumberView = new TextView(context);
        RelativeLayout.LayoutParams phoneNumberLayoutParams = new RelativeLayout.LayoutParams(dpToPx(context, uiConfig.getNumberFieldWidth()),
                dpToPx(context, uiConfig.getNumberFieldHeight()));


        if (uiConfig.getNumberOffsetX() != -1) {
            phoneNumberLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            phoneNumberLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        if (uiConfig.getNumberFieldOffsetBottomY() != -1) {
            phoneNumberLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            phoneNumberLayoutParams.addRule(RelativeLayout.BELOW, 1002);
        }

        phoneNumberLayoutParams.setMargins(dpToPx(context, uiConfig.getNumberOffsetX()),
                dpToPx(context, uiConfig.getNumFieldOffsetY()), 0, dpToPx(context, uiConfig.getNumberFieldOffsetBottomY()));
        phoneNumberView.setGravity(Gravity.CENTER);
        phoneNumberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiConfig.getNumberSize());
        phoneNumberView.setText(phoneNumber);
        phoneNumberView.setId(1005);
        phoneNumberView.setTextColor(uiConfig.getNumberColor());
        phoneNumberView.setLayoutParams(phoneNumberLayoutParams);
        return phoneNumberView;

    }

    /**
     * Starts hidden and is anchored 12 dp from the right edge of the login button, vertically
     * centered.
     */
    private LoadingView createLoadingView(Context context) {
        LoadingView loadingView = new LoadingView(context);

        loadingView.setBackgroundResource(ResourceUtils.getResourceId(context, "umcsdk_load_dot_white"));

        loadingView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.rightMargin = dpToPx(context, 12);
        loadingView.setLayoutParams(lp);
        return loadingView;
    }

    public enum OperatorType {OPERATOR_CU, OPERATOR_CT, OPERATOR_CM}

    /**
     * An ImageView that shows a loading image and spins it with an animation loaded from an app
     * resource.
     */
    static class LoadingView extends ImageView {
        private Animation spinAnimation = null;

        public LoadingView(Context context) {
            super(context);
            initAnimation(context);
        }

        /**
         * A LinearInterpolator keeps the rotation speed constant. Without it, the animation's own
         * interpolator would apply.
         */
        protected void initAnimation(Context context) {
            int animResId = ResourceUtils.getAnimationResId(context, "umcsdk_anim_loading");
            spinAnimation = AnimationUtils.loadAnimation(context, animResId);
            LinearInterpolator lin = new LinearInterpolator();
            spinAnimation.setInterpolator(lin);
        }

        /**
         * Makes the view visible and starts the spin.
         */
        public void show() {
            this.setVisibility(VISIBLE);
            startAnimation(spinAnimation);
        }

        /**
         * Hides the view and stops the spin.
         */
        public void hide() {
            this.setVisibility(GONE);
            clearAnimation();
        }
    }

    /**
     * Detaches every configured custom view, nav and content alike, from its current parent so it
     * can be added again later. A single try wraps the whole loop, so the first failure stops the
     * remaining removals.
     */
    public void removeCustomViews() {
        List<CustomViewItem> customViews = uiConfig.getCustomViews();
        try {
            for (int i = 0; i < customViews.size(); i++) {

                CustomViewItem customViewItem = customViews.get(i);
                View view = customViewItem.view;
                ViewParent viewParent = view.getParent();
                if (viewParent instanceof ViewGroup) {
                    ((ViewGroup) viewParent).removeView(view);
                }
            }
        } catch (Throwable e) {
            VerifyLog.errorLog("LoginUIHelper", "removeCustomView error:" + e);
        }
    }


    /**
     * Must be called before showAuthPage, because addCustomViews hands the current value to each
     * custom view's click listener.
     */
    public void setAuthCallback(AuthCallback authListener) {
        this.authCallback = authListener;
    }

    /**
     * Must be set before showAuthPage, because createLogoView reads it then. Null or empty means
     * the app icon is used.
     */
    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }


    /**
     * Builds and installs the whole auth page on the given Activity. It returns false if anything
     * inside the view-building try throws, such as a missing logo or app icon. The window flags,
     * the dialog sizing, the root layout and its background are applied before that try, so they
     * stay in place even on failure.
     */
    public boolean showAuthPage(Activity context) {
        // Translucent navigation lets the content draw behind the system navigation bar on
        // Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = context.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // The status bar is colored from the nav color even when the nav bar is transparent or
        // hidden.
        applyStatusBar(context.getWindow(), uiConfig, uiConfig.getNavColor());

        if (uiConfig.isDialogMode()) {
            applyDialogLayout(context, uiConfig);
        }

        RelativeLayout authRootLayout = new RelativeLayout(context);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        authRootLayout.setLayoutParams(layoutParams);


        // If the background image can't be resolved, the root falls back to white.
        try {
            int bgId = ResourceUtils.getResourceId(context, uiConfig.getAuthBGImgPath());
            authRootLayout.setBackgroundResource(bgId);
        } catch (Throwable e) {
            authRootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        // setContentView replaces any content the Activity already has.
        context.setContentView(authRootLayout);

        // fitsSystemWindows pads the root so the content stays clear of the translucent system
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            authRootLayout.setFitsSystemWindows(true);
        }
        authRootLayout.setClipToPadding(true);


        try {
            RelativeLayout navLayout = null;
            // No nav bar in dialog mode, so navLayout stays null and addNavCustomViews skips the
            // nav items.
            if (!uiConfig.isDialogMode()) {
                navLayout = createNavBar(context, uiConfig.isNavTransparent(), uiConfig.getNavText(), loginClickListener);
                authRootLayout.addView(navLayout);
            }

            RelativeLayout mainLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Places the main area below the nav bar, which is its sibling in the root layout.
            mainLayoutParams.addRule(RelativeLayout.BELOW, 1002);
            mainLayout.setLayoutParams(mainLayoutParams);

            authRootLayout.addView(mainLayout);

            // The logo is added first, so views added later are drawn on top of it where they
            // overlap.
            mainLayout.addView(createLogoView(context, uiConfig, logoPath));


            mainLayout.addView(createContentLayout(context));

            // The privacy checkbox reports changes to a listener created here for this helper, not
            // to the one passed to the constructor.
            mainLayout.addView(createPrivacyLayout(context, uiConfig, operator, new LoginButtonClick(this)));

            // Custom views go in last, after all built-in views, so they are drawn on top.
            addNavCustomViews(context, navLayout, uiConfig);
            addCustomViews(mainLayout, uiConfig, authCallback);

        } catch (Throwable e) {
            // Any failure in building the views is logged and reported as false rather than
            // thrown.
            VerifyLog.errorLog("LoginUIHelper", "UI资源加载异常 :" + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Requires showAuthPage to have built the page. Disabling clicks stops the login button from
     * being pressed again while loading.
     */
    public void startLoading() {
        loadingView.show();
        loginButtonLayout.setClickable(false);
    }

    /**
     * Reverses startLoading, hiding the spinner and making the button clickable again.
     */
    public void stopLoading() {
        loadingView.hide();
        loginButtonLayout.setClickable(true);
    }

    /**
     * post() queues a task bound to this helper on the loading view's message queue, where it runs
     * on the thread that owns the view. loadingView must already exist.
     */
    public void showLoadingAsync() {
        loadingView.post(new LoadingShowTask(this));
    }
}
