/*
 * Lets the user confirm the phone on their account with an SMS code. The send button asks
 * AccountManager for a code; its success handler keeps the returned code and starts a 60-second
 * countdown that later re-enables the button. The commit button is active only while six
 * characters are entered. Commit sends the saved code and the typed one to checkSmsCode, and a
 * passing check hands the code to the OnCodeVerifiedListener.
 */
package cn.sy233;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;

import java.util.Timer;
import java.util.TimerTask;

public class VerifyPhoneDialog extends BaseDialog implements View.OnClickListener {
    protected TextView phoneTextView;
    protected EditText codeInput;
    protected TextView sendCodeButton;
    protected Timer timer;
    private Button commitButton;
    /**
     * Set by the send-code success callback and passed back on commit; it stays null until a code
     * has been sent.
     */
    private String smsCode;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "sy233verify_phone"), null);
        setupView(contentView);
        initViews();
        return contentView;
    }


    protected void initViews() {
        setTitle("");
        findViewByName("sy233line").setVisibility(View.GONE);
        phoneTextView = (TextView) findView(ResourceUtils.getId(activity, "tv_phone"));
        phoneTextView.setText("你的手机号：" + getUserInfo().phone);

        codeInput = (EditText) findView(ResourceUtils.getId(activity, "ed_msgcode"));
        sendCodeButton = (TextView) findView(ResourceUtils.getId(activity, "bt_msgcode"));
        commitButton = (Button) findView(ResourceUtils.getId(activity, "bt_commit"));
        // Stays disabled until CodeLengthWatcher sees six characters.
        commitButton.setEnabled(false);

        commitButton.setOnClickListener(this);
        codeInput.addTextChangedListener(new CodeLengthWatcher());

        ColorStateList textColor = activity.getResources().getColorStateList(ResourceUtils
                .getDrawableId(activity, "sy233scode_bg"));
        sendCodeButton.setTextColor(textColor);
        sendCodeButton.setOnClickListener(this);
    }

    private OnCodeVerifiedListener callback;

    public void setOnCodeVerifiedListener(OnCodeVerifiedListener l) {
        callback = l;
    }

    @Override
    public String getDialogName() {
        return "VerifyPhoneDialog";
    }

    @CallbackMethad(id = "getVeriCodeSuccess")
    protected void onVerifyCodeSuccess(String code) {
        hideLoading();
        smsCode = code;

        Toast.makeText(activity, "发送验证码成功", Toast.LENGTH_SHORT).show();
        sendCodeButton.setEnabled(false);
        // Any earlier countdown is cancelled first, so resending does not leave two timers
        // updating the button.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        // The timer thread only decrements and dispatches, and onUpdateTime changes the button.
        // Ticks start after one second: the first sends 59, the 60th sends 0, and the 61st sends
        // -1, which onUpdateTime treats as the end.
        timer.schedule(new TimerTask() {
            int count = 60;

            @Override
            public void run() {
                count--;
                CallbackDispatcher.getInstance().dispatch("updateTime", getDialogName(), true, count);
            }
        }, 1000, 1000);
    }

    @CallbackMethad(id = "getVeriCodeError")
    protected void onCloseAll(Object... obj) {
        // Re-enables the send button that requestVerifyCode disabled; obj[1] holds the message.
        sendCodeButton.setEnabled(true);
        hideLoading();
        Toast.makeText(activity, (String) obj[1], Toast.LENGTH_SHORT).show();
    }

    @CallbackMethad(id = "updateTime")
    private void onUpdateTime(Object... obj) {
        int time = (int) obj[0];

        // Only a value below zero ends the countdown and re-enables sending, so 0 is still shown
        // as a remaining time.
        if (time < 0) {
            timer.cancel();
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText("");

        } else {
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText(String.format(ResourceUtils.getStringValue(activity, "sy233waite_date"), "" + time));
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == getResId("bt_msgcode")) {
            requestVerifyCode();
        } else if (v.getId() == getResId("bt_commit")) {
            verifySmsCode(codeInput.getText().toString().trim());
        }
    }

    private void requestVerifyCode() {
        AccountManager.getInstance(activity).sendSmsCode(getDialogName(), getUserInfo().phone, "commonCode", "getVeriCodeSuccess", "getVeriCodeError");
        // Disabled at once so repeated taps do not send several requests before the first answer.
        sendCodeButton.setEnabled(false);
        showLoading(ResourceUtils.getStringValue(activity, "sy233input_get_msgcode"));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer runs on its own thread, so it has to be stopped here or it keeps dispatching
        // after the dialog is destroyed.
        if (timer != null) {
            timer.cancel();
        }
    }

    private void verifySmsCode(String verificationCode) {
        showLoading("");
        AccountManager.getInstance(activity).checkSmsCode(getDialogName(), getUserInfo().phone,
                smsCode,
                verificationCode,
                "checkSuccessSmsCode",
                "checkErrorSmsCode");

    }

    @CallbackMethad(id = "checkSuccessSmsCode")
    private void onCheckSuccess(Object... obj) {
        hideLoading();
        if (callback != null) {
            // The listener receives the code kept from the send step, not the typed text.
            callback.onCodeVerified(smsCode);
        }
    }

    @CallbackMethad(id = "checkErrorSmsCode")
    private void onCheckError(Object... obj) {
        hideLoading();
        Toast.makeText(activity, obj[1].toString(), Toast.LENGTH_SHORT).show();
    }

    class CodeLengthWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Exactly six characters after trimming enable commit; shorter or longer input
            // disables it.
            if (codeInput.getText().toString().trim().length() == 6) {
                commitButton.setEnabled(true);
            } else {
                commitButton.setEnabled(false);
            }
        }
    }

    public interface OnCodeVerifiedListener {
        void onCodeVerified(String smsCode);
    }
}
