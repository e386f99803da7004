// Stand-in for the carrier one-key-login service's (JVerification) page configuration: what the app
// sets through the Builder is what the auth page (LoginUIHelper) reads through the getters.
package cn.jiguang.verifysdk.api;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.core.CustomViewItem;

public class JVerifyUIConfig {
    private String authBGImgPath = "";
    private String checkedImgPath = "umcsdk_check_image";
    private String uncheckedImgPath = "umcsdk_uncheck_image";
    private int clauseBaseColor = 0xff666666;
    private int clauseColor = 0xff0086d0;
    private String clauseName = "";
    private String clauseUrl = "";
    private String clauseNameTwo = "";
    private String clauseUrlTwo = "";
    private int dialogWidth = -1;
    private int dialogHeight = -1;
    private int dialogOffsetX = 0;
    private int dialogOffsetY = 0;
    private boolean dialogBottom = false;
    private boolean dialogMode = false;
    private String logBtnImgPath = "umcsdk_login_btn_bg";
    private int logBtnBottomOffsetY = -1;
    private int logBtnHeight = 45;
    private int logBtnWidth = 300;
    private int logBtnOffsetX = -1;
    private int logBtnOffsetY = 254;
    private String logBtnText = "本机号码一键登录";
    private int logBtnTextColor = 0xffffffff;
    private int logBtnTextSize = 16;
    private int logoWidth = 70;
    private int logoHeight = 70;
    private int logoOffsetX = -1;
    private int logoOffsetY = 50;
    private int logoOffsetBottomY = -1;
    private boolean logoHidden = false;
    private String logoImgPath = "";
    private int navColor = 0xff0086d0;
    private int navReturnBtnWidth = 25;
    private int navReturnBtnHeight = 25;
    private int navReturnBtnOffsetX = -1;
    private int navReturnBtnOffsetY = -1;
    private int navReturnBtnRightOffsetX = -1;
    private boolean navReturnBtnHidden = false;
    private String navReturnImgPath = "umcsdk_return_bg";
    private String navText = "登录";
    private int navTextColor = 0xffffffff;
    private int navTextSize = 18;
    private boolean navHidden = false;
    private boolean navTransparent = false;
    private int numFieldOffsetY = 150;
    private int numberColor = 0xff333333;
    private int numberFieldWidth = -2;
    private int numberFieldHeight = -2;
    private int numberFieldOffsetBottomY = -1;
    private int numberOffsetX = -1;
    private int numberSize = 18;
    private int privacyCheckboxSize = 15;
    private boolean privacyCheckboxHidden = false;
    private boolean privacyCheckboxInCenter = false;
    private String privacyClauseStart = "登录即同意";
    private String privacyClauseAnd1 = "和";
    private String privacyClauseAnd2 = "、";
    private String privacyClauseEnd = "并使用本机号码登录";
    private int privacyOffsetX = -1;
    private int privacyOffsetY = 30;
    private int privacyTopOffsetY = -1;
    private int privacyTextSize = 10;
    private boolean privacyTextCenterGravity = false;
    private boolean privacyWithBookTitleMark = true;
    private boolean privacyState = false;
    private int sloganOffsetX = -1;
    private int sloganOffsetY = 224;
    private int sloganBottomOffsetY = -1;
    private int sloganTextColor = 0xff999999;
    private int sloganTextSize = 10;
    private boolean sloganHidden = false;
    private boolean statusBarHidden = false;
    private boolean statusBarTransparent = false;
    private boolean statusBarColorWithNav = false;
    private boolean statusBarDarkMode = false;
    private final List<CustomViewItem> customViews = new ArrayList<>();

    public String getAuthBGImgPath() {
        return authBGImgPath;
    }

    public String getCheckedImgPath() {
        return checkedImgPath;
    }

    public int getClauseBaseColor() {
        return clauseBaseColor;
    }

    public int getClauseColor() {
        return clauseColor;
    }

    public String getClauseName() {
        return clauseName;
    }

    public String getClauseUrl() {
        return clauseUrl;
    }

    public String getClauseNameTwo() {
        return clauseNameTwo;
    }

    public String getClauseUrlTwo() {
        return clauseUrlTwo;
    }

    public int getDialogWidth() {
        return dialogWidth;
    }

    public int getDialogHeight() {
        return dialogHeight;
    }

    public int getDialogOffsetX() {
        return dialogOffsetX;
    }

    public int getDialogOffsetY() {
        return dialogOffsetY;
    }

    public boolean isDialogBottom() {
        return dialogBottom;
    }

    public boolean isDialogMode() {
        return dialogMode;
    }

    public String getLogBtnBackgroundPath() {
        return logBtnImgPath;
    }

    public int getLogBtnBottomOffsetY() {
        return logBtnBottomOffsetY;
    }

    public int getLogBtnHeight() {
        return logBtnHeight;
    }

    public int getLogBtnWidth() {
        return logBtnWidth;
    }

    public int getLogBtnOffsetX() {
        return logBtnOffsetX;
    }

    public int getLogBtnOffsetY() {
        return logBtnOffsetY;
    }

    public String getLogBtnText() {
        return logBtnText;
    }

    public int getLogBtnTextColor() {
        return logBtnTextColor;
    }

    public int getLogBtnTextSize() {
        return logBtnTextSize;
    }

    public int getLogoWidth() {
        return logoWidth;
    }

    public int getLogoHeight() {
        return logoHeight;
    }

    public int getLogoOffsetX() {
        return logoOffsetX;
    }

    public int getLogoOffsetY() {
        return logoOffsetY;
    }

    public int getLogoOffsetBottomY() {
        return logoOffsetBottomY;
    }

    public boolean isLogoHidden() {
        return logoHidden;
    }

    public String getLogoImgPath() {
        return logoImgPath;
    }

    public int getNavColor() {
        return navColor;
    }

    public int getNavReturnBtnWidth() {
        return navReturnBtnWidth;
    }

    public int getNavReturnBtnHeight() {
        return navReturnBtnHeight;
    }

    public int getNavReturnBtnOffsetX() {
        return navReturnBtnOffsetX;
    }

    public int getNavReturnBtnOffsetY() {
        return navReturnBtnOffsetY;
    }

    public int getNavReturnBtnRightOffsetX() {
        return navReturnBtnRightOffsetX;
    }

    public boolean isNavReturnBtnHidden() {
        return navReturnBtnHidden;
    }

    public String getNavReturnImgPath() {
        return navReturnImgPath;
    }

    public String getNavText() {
        return navText;
    }

    public int getNavTextColor() {
        return navTextColor;
    }

    public int getNavTextSize() {
        return navTextSize;
    }

    public boolean isNavHidden() {
        return navHidden;
    }

    public boolean isNavTransparent() {
        return navTransparent;
    }

    public int getNumFieldOffsetY() {
        return numFieldOffsetY;
    }

    public int getNumberColor() {
        return numberColor;
    }

    public int getNumberFieldWidth() {
        return numberFieldWidth;
    }

    public int getNumberFieldHeight() {
        return numberFieldHeight;
    }

    public int getNumberFieldOffsetBottomY() {
        return numberFieldOffsetBottomY;
    }

    public int getNumberOffsetX() {
        return numberOffsetX;
    }

    public int getNumberSize() {
        return numberSize;
    }

    public int getPrivacyCheckboxSize() {
        return privacyCheckboxSize;
    }

    public boolean isPrivacyCheckboxHidden() {
        return privacyCheckboxHidden;
    }

    public boolean isPrivacyCheckboxInCenter() {
        return privacyCheckboxInCenter;
    }

    public String getPrivacyClauseStart() {
        return privacyClauseStart;
    }

    public String getPrivacyClauseAnd1() {
        return privacyClauseAnd1;
    }

    public String getPrivacyClauseAnd2() {
        return privacyClauseAnd2;
    }

    public String getPrivacyClauseEnd() {
        return privacyClauseEnd;
    }

    public int getPrivacyOffsetX() {
        return privacyOffsetX;
    }

    public int getPrivacyOffsetY() {
        return privacyOffsetY;
    }

    public int getPrivacyTopOffsetY() {
        return privacyTopOffsetY;
    }

    public int getPrivacyTextSize() {
        return privacyTextSize;
    }

    public boolean isPrivacyTextGravityCenter() {
        return privacyTextCenterGravity;
    }

    public boolean isPrivacyWithBookTitleMark() {
        return privacyWithBookTitleMark;
    }

    public boolean privacyState() {
        return privacyState;
    }

    public int getSloganOffsetX() {
        return sloganOffsetX;
    }

    public int getSloganOffsetY() {
        return sloganOffsetY;
    }

    public int getSloganBottomOffsetY() {
        return sloganBottomOffsetY;
    }

    public int getSloganTextColor() {
        return sloganTextColor;
    }

    public int getSloganTextSize() {
        return sloganTextSize;
    }

    public boolean isSloganHidden() {
        return sloganHidden;
    }

    public boolean isStatusBarHidden() {
        return statusBarHidden;
    }

    public boolean isStarusBarTransparent() {
        return statusBarTransparent;
    }

    public boolean isStatusBarColorWithNav() {
        return statusBarColorWithNav;
    }

    public boolean isStatusBarDarkMode() {
        return statusBarDarkMode;
    }

    public List<CustomViewItem> getCustomViews() {
        return customViews;
    }

    public static class Builder {
        private final JVerifyUIConfig config = new JVerifyUIConfig();

        public Builder setDialogTheme(int width, int height, int offsetX, int offsetY, boolean bottom) {
            config.dialogMode = true;
            config.dialogWidth = width;
            config.dialogHeight = height;
            config.dialogOffsetX = offsetX;
            config.dialogOffsetY = offsetY;
            config.dialogBottom = bottom;
            return this;
        }

        public Builder setAuthBGImgPath(String authBGImgPath) {
            config.authBGImgPath = authBGImgPath;
            return this;
        }

        public Builder setNavColor(int navColor) {
            config.navColor = navColor;
            return this;
        }

        public Builder setNavText(String navText) {
            config.navText = navText;
            return this;
        }

        public Builder setNavTextColor(int navTextColor) {
            config.navTextColor = navTextColor;
            return this;
        }

        public Builder setNavReturnImgPath(String navReturnImgPath) {
            config.navReturnImgPath = navReturnImgPath;
            return this;
        }

        public Builder setLogoWidth(int logoWidth) {
            config.logoWidth = logoWidth;
            return this;
        }

        public Builder setLogoHeight(int logoHeight) {
            config.logoHeight = logoHeight;
            return this;
        }

        public Builder setLogoHidden(boolean logoHidden) {
            config.logoHidden = logoHidden;
            return this;
        }

        public Builder setNumberColor(int numberColor) {
            config.numberColor = numberColor;
            return this;
        }

        public Builder setNumberSize(int numberSize) {
            config.numberSize = numberSize;
            return this;
        }

        public Builder setLogBtnText(String logBtnText) {
            config.logBtnText = logBtnText;
            return this;
        }

        public Builder setLogBtnTextColor(int logBtnTextColor) {
            config.logBtnTextColor = logBtnTextColor;
            return this;
        }

        public Builder setLogBtnImgPath(String logBtnImgPath) {
            config.logBtnImgPath = logBtnImgPath;
            return this;
        }

        public Builder setAppPrivacyOne(String clauseName, String clauseUrl) {
            config.clauseName = clauseName;
            config.clauseUrl = clauseUrl;
            return this;
        }

        public Builder setAppPrivacyColor(int clauseBaseColor, int clauseColor) {
            config.clauseBaseColor = clauseBaseColor;
            config.clauseColor = clauseColor;
            return this;
        }

        public Builder setUncheckedImgPath(String uncheckedImgPath) {
            config.uncheckedImgPath = uncheckedImgPath;
            return this;
        }

        public Builder setCheckedImgPath(String checkedImgPath) {
            config.checkedImgPath = checkedImgPath;
            return this;
        }

        public Builder setSloganTextColor(int sloganTextColor) {
            config.sloganTextColor = sloganTextColor;
            return this;
        }

        public Builder setLogoImgPath(String logoImgPath) {
            config.logoImgPath = logoImgPath;
            return this;
        }

        public Builder setLogoOffsetY(int logoOffsetY) {
            config.logoOffsetY = logoOffsetY;
            return this;
        }

        public Builder setNumFieldOffsetY(int numFieldOffsetY) {
            config.numFieldOffsetY = numFieldOffsetY;
            return this;
        }

        public Builder setSloganOffsetY(int sloganOffsetY) {
            config.sloganOffsetY = sloganOffsetY;
            return this;
        }

        public Builder setLogBtnOffsetY(int logBtnOffsetY) {
            config.logBtnOffsetY = logBtnOffsetY;
            return this;
        }

        public Builder setLogBtnHeight(int logBtnHeight) {
            config.logBtnHeight = logBtnHeight;
            return this;
        }

        public Builder setLogBtnWidth(int logBtnWidth) {
            config.logBtnWidth = logBtnWidth;
            return this;
        }

        public Builder setPrivacyOffsetY(int privacyOffsetY) {
            config.privacyOffsetY = privacyOffsetY;
            return this;
        }

        public Builder setPrivacyState(boolean privacyState) {
            config.privacyState = privacyState;
            return this;
        }

        public Builder setPrivacyTextCenterGravity(boolean privacyTextCenterGravity) {
            config.privacyTextCenterGravity = privacyTextCenterGravity;
            return this;
        }

        public Builder setNavTransparent(boolean navTransparent) {
            config.navTransparent = navTransparent;
            return this;
        }

        /**
         * A view shown in the page's content area; finishOnClick closes the page after its callback.
         */
        public Builder addCustomView(View view, boolean finishOnClick, JVerifyUIClickCallback callback) {
            config.customViews.add(new CustomViewItem(view, false, finishOnClick, callback));
            return this;
        }

        public JVerifyUIConfig build() {
            return config;
        }
    }
}
