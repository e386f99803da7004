// Stand-in for the carrier one-key-login service's authorization page Activity: the page itself is
// built by the SDK's LoginUIHelper from the stored config. Login with the clause ticked hands back
// 6000 and a new token; back, the nav back button or a closing custom view hand back 6002.
package cn.jiguang.verifysdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.util.UUID;

import cn.jiguang.verifysdk.core.AuthCallback;
import cn.jiguang.verifysdk.login.LoginUIHelper;

public class AuthActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AuthCallback {
    /**
     * In this stub every result reports the operator as CM. JVerification instead reports the
     * carrier of the SIM card in use.
     */
    private static final String OPERATOR = "CM";
    private LoginUIHelper helper;
    private boolean checked = true;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerifySDK.getInstance().authActivity = this;
        helper = new LoginUIHelper(LoginUIHelper.OperatorType.OPERATOR_CM, maskedNumber(), this, this);
        helper.setLogoPath(VerifySDK.getInstance().getCustomUIConfig().getLogoImgPath());
        helper.setAuthCallback(this);
        if (!helper.showAuthPage(this)) {
            answer(6001, "UI error");
            finish();
        }
    }

    private String maskedNumber() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String number = null;
        try {
            number = manager.getLine1Number();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(number) || number.length() < 11) {
            return "本机号码";
        }
        number = number.substring(number.length() - 11);
        return number.substring(0, 3) + "****" + number.substring(7);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 1001) {
            answer(6002, "cancel");
            finish();
        } else if (!checked) {
            Toast.makeText(this, "请先勾选同意服务条款", Toast.LENGTH_SHORT).show();
        } else {
            helper.showLoadingAsync();
            // In this stub the token is a random UUID made on the device. JVerification instead
            // gets its login token through network authentication with the carrier.
            answer(6000, UUID.randomUUID().toString());
            if (VerifySDK.getInstance().autoFinish) {
                finish();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        checked = isChecked;
    }

    @Override
    public void finishAuthPage() {
        answer(6002, "cancel");
        finish();
    }

    @Override
    public void onBackPressed() {
        answer(6002, "cancel");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        helper.removeCustomViews();
        if (VerifySDK.getInstance().authActivity == this) {
            VerifySDK.getInstance().authActivity = null;
        }
        super.onDestroy();
    }

    private void answer(int code, String content) {
        VerifyListener listener = VerifySDK.getInstance().listener;
        if (!answered && listener != null) {
            answered = true;
            listener.onResult(code, content, OPERATOR);
        }
    }
}
