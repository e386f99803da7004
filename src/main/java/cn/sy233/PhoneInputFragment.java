/*
 * Base dialog for forms keyed on a phone number with an SMS verification code and an optional
 * password row; subclasses supply the button label, the code type and the commit action. initViews
 * wires the fields so that one watcher enables the commit button only when every shown field has a
 * valid length, while the clear button and the show-password box get their own listeners.
 * Requesting a code checks the phone format and calls AccountManager.sendVerifyCode. On
 * "getVeriCodeSuccess" it starts a Timer whose ticks are dispatched as "updateTime" to drive a
 * 60-second countdown on the code button, and onDestroy cancels that timer.
 */
package cn.sy233;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public abstract class PhoneInputFragment extends BaseDialog implements View.OnClickListener {
    protected EditText phoneEdit, pwdEdit, msgCodeEdit;
    /**
     * Trimmed phone text stored by checkPhone and sent with the code request.
     */
    protected String phone;
    protected ImageButton cleanButton;
    protected Button commitButton;
    protected TextView msgCodeButton, registerLink, bindAlertView;
    protected CheckBox pwdShowBox;
    protected View clauseView, clauseTipView, pwdLayout;
    /**
     * Input types for the shown and hidden password states, chosen by setPwdLengthLimit and
     * applied by PwdShowListener.
     */
    private int visibleInputType, hiddenInputType;
    private boolean pwdLimited = false;
    /**
     * Read by PhoneInputWatcher on each edit; when false, the password length is not required for
     * commit.
     */
    protected boolean pwdLayoutVisible=true;
    protected Timer timer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "sy233input_by_phone"), null);
        setupView(view);
        initViews();
        return view;
    }

    protected void initViews(){
        findViewByName("sy233line").setVisibility(View.GONE);
        clauseView=findViewByName("sy233ll_clause");
        clauseTipView=findViewByName("sy233tv_clause_tip");
        phoneEdit = (EditText) findViewByName("ed_phone");
        pwdEdit=(EditText)findViewByName("ed_pwd");
        pwdLayout=findViewByName("sy233ll_pwd_layout");
        msgCodeEdit = (EditText) findView(ResourceUtils.getId(activity,"ed_msgcode"));
        msgCodeButton = (TextView) findView(ResourceUtils.getId(activity,"bt_msgcode"));
        // One watcher is shared by all three fields, so a change to any of them re-checks the
        // commit button.
        PhoneInputWatcher phoneInputWatcher=new PhoneInputWatcher();
        phoneEdit.addTextChangedListener(phoneInputWatcher);
        pwdEdit.addTextChangedListener(phoneInputWatcher);
        msgCodeEdit.addTextChangedListener(phoneInputWatcher);

        ColorStateList csl = activity.getResources().getColorStateList(ResourceUtils.getDrawableId(activity,"sy233scode_bg"));
        msgCodeButton.setTextColor(csl);
        msgCodeButton.setOnClickListener(this);
        cleanButton = (ImageButton) findViewByName("ib_clean");
        registerLink=(TextView)findViewByName("bt_regster_by_username");
        bindAlertView=(TextView)findViewByName("tv_bind_alert");
        pwdShowBox = (CheckBox) findViewByName("ib_pwd_show");
        commitButton=(Button)findViewByName("bt_commit");
        commitButton.setText(getCommitLabel());
        commitButton.setOnClickListener(this);
        // Starts disabled until the watcher sees valid input.
        commitButton.setEnabled(false);
        phoneEdit.addTextChangedListener(new ClearButtonWatcher(phoneEdit,cleanButton));
        pwdShowBox.setOnCheckedChangeListener(new PwdShowListener(pwdEdit));
        cleanButton.setOnClickListener(this);

        // setPwdLengthLimit runs after setInputFilter because its limited branch replaces the
        // field's whole filter array with a single six-character length filter.
        super.setInputFilter(pwdEdit,false);
        setPwdLengthLimit(false);
    }

    protected void setPwdLayoutVisible(boolean visible){
        // The flag is only read on the next text change, so the commit button state updates then.
        pwdLayoutVisible=visible;
        pwdLayout.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    public void setPwdLengthLimit(boolean limited){
        pwdLimited=limited;
        if(limited){
            // Limited mode makes the password a numeric PIN of at most six digits; otherwise it is
            // free text with visible and hidden password variants.
            visibleInputType= InputType.TYPE_CLASS_NUMBER;
            hiddenInputType=InputType.TYPE_NUMBER_VARIATION_PASSWORD|InputType.TYPE_CLASS_NUMBER;
            pwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        }else {
            visibleInputType=InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT;
            hiddenInputType=InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT;
        }
        // The field always starts hidden, whatever state the show box is in.
        pwdEdit.setInputType(hiddenInputType);
    }

    @CallbackMethad(id = "getVeriCodeSuccess")
    protected void onCloseAll(Object... rely) {
        hideLoading();
        Toast.makeText(activity, "发送验证码成功", Toast.LENGTH_SHORT).show();
        msgCodeButton.setEnabled(false);
        // Cancelling any earlier timer keeps only one countdown running when codes are requested
        // again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            // Each tick lowers count before dispatching, starting one second after scheduling. The
            // first tick sends 59, the sixtieth sends 0, and the sixty-first sends -1, which
            // onTimeTick treats as the end.
            int count = 60;

            @Override
            public void run() {
                count -= 1;
                CallbackDispatcher.getInstance().dispatch("updateTime", getDialogName(),true,count);
            }
        }, 1000, 1000);
    }

    protected abstract String getVeriCodeType();

    @CallbackMethad(id = "getVeriCodeError")
    protected void onVeriCodeError(Object... rely) {
        msgCodeButton.setEnabled(true);
        hideLoading();
        Toast.makeText(activity, (String) rely[1], Toast.LENGTH_SHORT).show();
    }

    @CallbackMethad(id = "updateTime")
    private void onTimeTick(Object... rely) {
        // rely[0] is the count dispatched by the timer task.
        int count = (int) rely[0];
        // A negative count stops the timer and restores the button and its label; zero or more
        // shows the formatted remaining seconds.
        if (count < 0) {
            timer.cancel();
            msgCodeButton.setEnabled(true);
            msgCodeButton.setText(ResourceUtils.getStringValue(activity,"sy233input_get_msgcode"));
        } else {
            msgCodeButton.setEnabled(false);
            msgCodeButton.setText(String.format(ResourceUtils.getStringValue(activity,"sy233waite_date"), count+""));
        }
    }

    private void requestVeriCode() {
        if(checkPhone()) {
            AccountManager.getInstance(activity).sendVerifyCode(getDialogName(), phone, getVeriCodeType(),"getVeriCodeSuccess" , "getVeriCodeError");
            // The button is disabled at once so the code cannot be requested twice while a request
            // is pending; the error callback enables it again.
            msgCodeButton.setEnabled(false);
            showLoading(ResourceUtils.getStringValue(activity,"sy233input_get_msgcode"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    public boolean checkPhone(){
        // The pattern needs exactly 11 digits, starting with 1 and with a second digit from 2 to
        // 9; anything else focuses the phone field and shows a toast.
        phone=phoneEdit.getText().toString().trim();
        boolean isOk=true;
        if(!Pattern.compile("^1[2-9][0-9]\\d{8}$").matcher(phone).matches()){
            phoneEdit.requestFocus();
            showToast(ResourceUtils.getStringValue(activity,"sy233alert_phone"));
            isOk=false;
        }
        return isOk;
    }

    protected abstract String getCommitLabel();

    protected abstract void onCommit();

    @Override
    public void onClick(View v) {
        int viewId=v.getId();
        // Compares against ids resolved from resource names at runtime.
        if(viewId==getResId("ib_clean")){
            phoneEdit.setText("");
        }else if(viewId==getResId("bt_msgcode")){
            requestVeriCode();
        }else if(viewId==getResId("bt_commit")){
            onCommit();
        }
    }


    class PhoneInputWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String phone=phoneEdit.getText().toString().trim();
            String pwd=pwdEdit.getText().toString().trim();
            String msgCode=msgCodeEdit.getText().toString().trim();
            // Commit needs at least 11 phone characters, at least 6 password characters when the
            // password row is shown, and a code of exactly 6 characters.
            if(phone.length()<11||(pwdLayoutVisible&&(pwd.length()<6))||msgCode.length()!=6){
                commitButton.setEnabled(false);
            }else {
                commitButton.setEnabled(true);
            }
        }
    }

    class ClearButtonWatcher implements TextWatcher{
        private EditText edit;
        private View indicator;
        public ClearButtonWatcher(EditText edittext,View indicator){
            this.edit = edittext;
            this.indicator=indicator;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String content = edit.getText().toString();
            boolean empty = TextUtils.isEmpty(content);
            // INVISIBLE rather than GONE keeps the clear button's space in the layout.
            indicator.setVisibility(empty?View.INVISIBLE:View.VISIBLE);

        }
    }

    class PwdShowListener implements CompoundButton.OnCheckedChangeListener {
        private EditText targetEdit;
        public PwdShowListener(EditText target){
            targetEdit = target;
        }
        @Override
        public void onCheckedChanged(CompoundButton check, boolean b) {
            int inputType = b ? visibleInputType : hiddenInputType;
            targetEdit.setInputType(inputType);
            // Moves the cursor back to the end of the text after the input type changes.
            targetEdit.setSelection(targetEdit.getEditableText().length());
        }
    }
}
