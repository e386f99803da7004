/*
 * Registers an account by username and password, building on UsernameInputFragment's form.
 * onCommit hashes the trimmed password with MD5 and calls AccountManager.registerAccount, whose
 * result comes back to the registerSuccess or registerError handler. When both fields were filled
 * by the onGenUserName callback, success also saves a screenshot of the form to external storage.
 * Success then fires the pendingKey callbacks and asks whether to bind a phone, which either logs
 * in and opens BindPhoneDialog or returns to LoginDialog.
 */
package cn.sy233;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 功能:用户名注册
 */
public class RegisterByUserNameDialog extends UsernameInputFragment {
    private static final String ARG_KEY = "data1";
    /**
     * Callback key read from the arguments; an empty value means no one is notified after
     * registering.
     */
    private String pendingKey;

    public static RegisterByUserNameDialog newInstance(String pendingKey) {
        RegisterByUserNameDialog instance = new RegisterByUserNameDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_KEY, pendingKey);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing argument falls back to an empty string, which onRegisterSuccess treats as
        // nothing to dispatch.
        this.pendingKey = getArguments().getString(ARG_KEY, "");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getDialogName() {
        return "RegisterByUserName";
    }

    @Override
    protected void initViews() {
        super.initViews();
        setTitle("用户名注册");
        findViewByName("close").setVisibility(View.GONE);
        this.clauseView.setVisibility(View.VISIBLE);
        this.usernameEdit.setHint(ResourceUtils.getStringValue(activity, "sy233input_username"));
        this.pwdEdit.setHint(ResourceUtils.getStringValue(activity, "sy233set_login_pwd"));
        this.clauseView.setVisibility(View.VISIBLE);
        this.clauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewDialog.newInstance("服务条款", "http://agreement.example/doc/agreement.html").show(getFragmentManager(), "WebViewDialog");
            }
        });
    }

    @Override
    protected void onCommit() {
        showLoading(ResourceUtils.getStringValue(activity, "sy233registing"));
        // Only the Md5Utils digest of the trimmed password is passed to registerAccount, not the
        // typed text.
        String pwd = Md5Utils.md5Text(pwdEdit.getText().toString().trim());
        AccountManager.getInstance(activity).registerAccount(getDialogName(),
                false, usernameEdit.getText().toString().trim(), pwd, "", "registerSuccess", "registerError");
    }

    @Override
    protected String getCommitLabel() {
        return "注册";
    }

    @CallbackMethad(id = "registerSuccess")
    private void onRegisterSuccess(final LoginModel loginModel) {
        hideLoading();
        Toast.makeText(activity, "注册成功", Toast.LENGTH_SHORT).show();
        // Both fields carry tag 1 only after onAutoGenerated has filled them, so a screenshot is
        // saved only for generated credentials.
        boolean autoGenerateAccount = (Integer) pwdEdit.getTag() == 1 && (Integer) usernameEdit.getTag() == 1;
        if (autoGenerateAccount) {
            saveViewAsImage(rootView, usernameEdit.getText().toString().trim());
        }
        // Callers waiting under pendingKey are told of success before the bind prompt appears.
        if (!TextUtils.isEmpty(pendingKey)) {
            CallbackDispatcher.getInstance().dispatchAll(pendingKey, true);
        }
        DialogUtils.createCustomDialog(activity,
                "当前账号未绑定手机，绑定后可自行找回密码，保护账号安全。", "取消", "绑定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Index 0 logs in with the returned LoginModel and, on success, opens
                // BindPhoneDialog, which reports back through the onBind handler. Any other index
                // closes this dialog and brings LoginDialog forward.
                if (i == 0) {
                    showLoading("...");
                    AccountManager.getInstance(activity).login(getDialogName(), loginModel, null, null, new AccountManager.LoginCallback() {
                        @Override
                        public void onSuccess(UserInfo userInfo) {
                            hideLoading();
                            BindPhoneDialog.newInstance("onBind", false, false).show(activity.getFragmentManager(), "BindOrUnbindPhoneDialog");
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            hideLoading();
                            showToast(errorMessage);
                        }
                    });
                } else {
                    dismiss();
                    DialogManager.getInstance().bringToFront("LoginDialog");
                }
            }
        }).show();
    }

    @CallbackMethad(id = "onBind")
    private void onBindSuccess(int opType) {
        AccountManager.getInstance(activity).clearUserInfo();
        dismiss();
        DialogManager.getInstance().bringToFront("LoginDialog");
    }

    @CallbackMethad(id = "registerError")
    private void onRegisterError(Object... data) {
        // data[1] is cast to String as the error text, so the callback must pass at least two
        // values.
        hideLoading();
        Toast.makeText(activity, (String) data[1], Toast.LENGTH_SHORT).show();
    }


    @CallbackMethad(id = "onGenUserName")
    private void onAutoGenerated(String username, String pwd) {
        pwdShowBox.setChecked(true);
        pwdShowBox.setEnabled(false);
        pwdShowBox.setVisibility(View.GONE);
        this.usernameEdit.setText(username);
        this.pwdEdit.setText(pwd);
        this.usernameEdit.setTag(1);
        this.pwdEdit.setTag(1);
        showToast("已为你自动生成用户名和密码");
    }

    protected String getTypeCode() {
        return "1";
    }

    protected String getActionText() {
        return "注册";
    }

    protected String getHintText() {
        return "亲，请输入您的手机号";
    }

    protected String getConfirmText() {
        return "确定";
    }

    /**
     * Draws v onto a white bitmap, writes it as a PNG named after the user in the external storage
     * root, then adds it to MediaStore and broadcasts a media scan so it shows in the gallery. If
     * storage is not mounted it returns at once; write errors are printed and swallowed before the
     * drawing cache is destroyed.
     */
    public void saveViewAsImage(View v, String userName) {
        v.setDrawingCacheEnabled(true);
        v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        v.setDrawingCacheBackgroundColor(Color.WHITE);
        Bitmap b = captureView(v);
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File sdcardDir = Environment.getExternalStorageDirectory();
                String fileName = userName + "自动注册账号.png";
                File f = new File(sdcardDir, fileName);
                FileOutputStream fos = new FileOutputStream(f);
                b.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
                MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                        f.getAbsolutePath(), fileName, null);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(f));
                activity.sendBroadcast(intent);
                showToast("账号已自动保存到sd卡");
            } else {
                return;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        v.destroyDrawingCache();
    }

    /**
     * Renders the view at its current width and height onto a white canvas; layout(0, 0, w, h)
     * places it at the origin so draw() lands inside the bitmap.
     */
    private Bitmap captureView(View view) {
        int w = view.getWidth();
        int h = view.getHeight();

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        view.layout(0, 0, w, h);
        view.draw(c);
        return bmp;
    }

    public interface UserInfoCallback {
        void onSuccess(UserInfo userInfo);
    }
}
