/*
 * Base dialog for password forms with old, new and repeat fields; subclasses supply the button
 * label and commit action and may override the forget and clear hooks. initViews applies input
 * filters and attaches one shared watcher that enables commit only when each shown field holds at
 * least six characters. Each field also gets its own show-password box. setPwdLayoutVisible can
 * hide the old and new rows so that only the repeat field counts, and setPwdLengthLimit switches
 * all three fields between free-text passwords and six-digit numeric ones.
 */
package cn.sy233;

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

public abstract class PwdModifyFragment extends BaseDialog  implements View.OnClickListener {
    protected EditText oldPwdEdit, newPwdEdit, againPwdEdit;
    private CheckBox oldPwdShowBox, newPwdShowBox, againPwdShowBox;
    protected View forgetPwdButton, cleanPwdButton, pwdLayout, newPwdLayout, againPwdLayout;
    protected Button commitButton;
    private View clauseView;
    /**
     * Shared by all three show boxes, so a call to setPwdLengthLimit changes what every box
     * toggles to.
     */
    private int visibleInputType, hiddenInputType;
    /**
     * pwdVisible tells the watcher whether the old and new fields are required.
     */
    private boolean pwdVisible=true,pwdLimited=false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "sy233input_by_pwd"), null);
        setupView(view);
        initViews();
        return view;
    }

    protected void initViews() {
        findViewByName("sy233line").setVisibility(View.GONE);
        clauseView=findViewByName("sy233ll_clause");
        oldPwdEdit =(EditText)findViewByName("ed_old_pwd");
        newPwdEdit =(EditText)findViewByName("ed_new_pwd");
        againPwdEdit =(EditText)findViewByName("ed_again_pwd");
        // setPwdLengthLimit is called later in initViews, so its limited branch can override these
        // filters with length filters.
        super.setInputFilter(oldPwdEdit,false);
        super.setInputFilter(newPwdEdit,false);
        super.setInputFilter(againPwdEdit,false);

        // One watcher across all three fields re-checks the commit button whenever any of them
        // changes.
        PwdInputWatcher watcher=new PwdInputWatcher();
        oldPwdEdit.addTextChangedListener(watcher);
        newPwdEdit.addTextChangedListener(watcher);
        againPwdEdit.addTextChangedListener(watcher);

        oldPwdShowBox = (CheckBox)findViewByName("ib_old_pwd_show");
        newPwdShowBox = (CheckBox)findViewByName("ib_new_pwd_show");
        againPwdShowBox = (CheckBox)findViewByName("ib_again_pwd_show");

        pwdLayout=findViewByName("sy233rl_pwd_layout");
        newPwdLayout=findViewByName("sy233rl_new_pwd_layout");
        againPwdLayout=findViewByName("sy233rl_again_pwd_layout");

        forgetPwdButton =findViewByName("bt_forget_pwd");
        cleanPwdButton =findViewByName("bt_clean_pwd");
        forgetPwdButton.setOnClickListener(this);
        cleanPwdButton.setOnClickListener(this);

        oldPwdShowBox.setOnCheckedChangeListener(new PwdShowListener(oldPwdEdit));
        newPwdShowBox.setOnCheckedChangeListener(new PwdShowListener(newPwdEdit));
        againPwdShowBox.setOnCheckedChangeListener(new PwdShowListener(againPwdEdit));
        commitButton=(Button)findViewByName("bt_commit");
        commitButton.setText(getCommitLabel());
        // Starts disabled until the watcher sees valid input.
        commitButton.setEnabled(false);
        commitButton.setOnClickListener(this);
        setPwdLengthLimit(false);
    }

    public void setPwdLayoutVisible(boolean visible){
        pwdVisible=visible;
        pwdLayout.setVisibility(visible?View.VISIBLE:View.GONE);
        newPwdLayout.setVisibility(visible?View.VISIBLE:View.GONE);
        // The repeat row stays visible in both modes, so the watcher always requires it.
        againPwdLayout.setVisibility(View.VISIBLE);
    }

    public void setPwdLengthLimit(boolean limited){
        pwdLimited=limited;
        if(limited){
            visibleInputType= InputType.TYPE_CLASS_NUMBER;
            hiddenInputType= InputType.TYPE_NUMBER_VARIATION_PASSWORD| InputType.TYPE_CLASS_NUMBER;
            // setFilters replaces each field's whole filter array, so the filters from
            // setInputFilter are dropped in limited mode; the unlimited branch leaves the filters
            // unchanged.
            oldPwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            newPwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            againPwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        }else {
            visibleInputType=InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT;
            hiddenInputType=InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT;
        }
        // All three fields are reset to hidden, whatever state their show boxes are in.
        oldPwdEdit.setInputType(hiddenInputType);
        newPwdEdit.setInputType(hiddenInputType);
        againPwdEdit.setInputType(hiddenInputType);
    }

    /**
     * Does nothing here; a subclass can override it to react to the forget-password button.
     */
    protected void onForgetPwd(){

    }

    /**
     * Does nothing here; a subclass can override it to react to the clear-password button.
     */
    protected void onCleanPwd(){

    }


    protected abstract String getCommitLabel();

    protected abstract void onCommit();

    @Override
    public void onClick(View v) {
        // Compares against ids resolved from resource names at runtime.
        int viewId=v.getId();
        if(viewId==getResId("ib_clean_username")){

        }else if(viewId==getResId("bt_commit")){
            onCommit();
        }else if(viewId==getResId("bt_forget_pwd")){
            onForgetPwd();
        }else if(viewId==getResId("bt_clean_pwd")) {
            onCleanPwd();
        }
    }

    class PwdInputWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String oldPwd=oldPwdEdit.getText().toString().trim();
            String newPwd=newPwdEdit.getText().toString().trim();
            String againPwd=againPwdEdit.getText().toString().trim();
            // With the old and new rows shown, each of the three fields needs at least 6 trimmed
            // characters; with them hidden, only the repeat field does, so an old value of "abc"
            // is ignored when pwdVisible is false.
            if((pwdVisible&&(oldPwd.length()<6))||
                    (pwdVisible&&(newPwd.length()<6))||
                    (againPwd.length()<6)){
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
            // INVISIBLE keeps the indicator's space in the layout.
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
            // Puts the cursor back at the end after the input type changes.
            targetEdit.setSelection(targetEdit.getEditableText().length());
        }
    }

}
