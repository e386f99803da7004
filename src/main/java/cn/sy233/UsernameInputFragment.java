/*
 * Base dialog for username and password forms; subclasses supply the button label and commit
 * action. initViews wires both fields to one watcher that enables commit only when the username
 * reaches six trimmed characters, and the password does too while its row is shown. The dialog
 * itself handles the show-password box, which switches the password field between visible and
 * hidden types, and the clear button, which empties both fields.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.Editable;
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

public abstract class UsernameInputFragment extends BaseDialog implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
    protected EditText usernameEdit, pwdEdit;
    protected ImageButton cleanUsernameButton;
    protected CheckBox pwdShowBox;
    protected Button commitButton;
    protected View pwdLayout, clauseView;
    /**
     * Fixed text password types set in onCreateView; there is no numeric mode here.
     */
    private int visibleInputType, hiddenInputType;
    protected boolean pwdLayoutVisible=true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "sy233input_by_username"), null);
        // Set before initViews because initViews applies hiddenInputType to the password field.
        visibleInputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT;
        hiddenInputType = InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT;
        setupView(view);
        initViews();
        return view;
    }

    protected void initViews(){
        findViewByName("sy233line").setVisibility(View.GONE);
        clauseView=findViewByName("sy233ll_clause");
        usernameEdit = (EditText) findViewByName("ed_username");
        pwdEdit=(EditText)findViewByName("ed_pwd");
        pwdLayout=findViewByName("sy233ll_pwd_layout");

        UsernameInputWatcher watcher=new UsernameInputWatcher();
        usernameEdit.addTextChangedListener(watcher);
        pwdEdit.addTextChangedListener(watcher);

        cleanUsernameButton = (ImageButton) findViewByName("ib_clean_username");
        pwdShowBox = (CheckBox) findViewByName("ib_pwd_show");
        commitButton =(Button)findViewByName("bt_commit");
        commitButton.setText(getCommitLabel());
        commitButton.setOnClickListener(this);
        commitButton.setEnabled(false);
        // The password field's indicator is the show box, so the box is hidden while the password
        // is empty.
        usernameEdit.addTextChangedListener(new ClearButtonWatcher(usernameEdit, cleanUsernameButton));
        pwdEdit.addTextChangedListener(new ClearButtonWatcher(pwdEdit, pwdShowBox));
        pwdShowBox.setOnCheckedChangeListener(this);
        cleanUsernameButton.setOnClickListener(this);

        pwdEdit.setInputType(hiddenInputType);
        super.setInputFilter(usernameEdit,true);
        super.setInputFilter(pwdEdit,false);

    }

    protected void setPwdLayoutVisible(boolean visible){
        // The watcher reads this on the next edit, so the commit button updates then.
        pwdLayoutVisible=visible;
        pwdLayout.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    protected abstract String getCommitLabel();

    protected abstract void onCommit();

    class UsernameInputWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String username=usernameEdit.getText().toString().trim();
            String pwd=pwdEdit.getText().toString().trim();
            // A five-character username such as "abcde" keeps commit disabled; with the password
            // row hidden, "abcdef" alone enables it.
            if(username.length()<6||(pwdLayoutVisible&&(pwd.length()<6))){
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
            // Tags the field with the Integer 0 on every edit.
            int type = 0;
            edit.setTag(type);
            String content = edit.getText().toString();
            boolean empty = TextUtils.isEmpty(content);
            // A disabled indicator keeps its current visibility; only an enabled one follows
            // whether the field is empty.
            if(indicator.isEnabled())
                indicator.setVisibility(empty?View.INVISIBLE:View.VISIBLE);

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton check, boolean b) {
        int inputType = b ? visibleInputType : hiddenInputType;
        pwdEdit.setInputType(inputType);
        // Keeps the cursor at the end after the input type changes.
        pwdEdit.setSelection(pwdEdit.getEditableText().length());
    }

    @Override
    public void onClick(View v) {
        int viewId=v.getId();
        if(viewId==getResId("ib_clean_username")){
            // Clearing the username also clears the password, and the watcher then disables commit
            // because both are now shorter than six characters.
            usernameEdit.setText("");
            pwdEdit.setText("");
        }else if(viewId==getResId("bt_commit")){
            onCommit();
        }
    }

}
