/*
 * Collects a name and an ID card number for real-name verification. The name field accepts only
 * characters from a fixed set of Unicode blocks, up to 10 of them, and the ID is checked locally
 * for format and, for 18-character IDs, for the check digit. Only then does it call
 * AccountManager.authenticateRealName with the callback ids "successUpload" and "errorUpload",
 * which reach the handlers tagged with them. On success it passes the user's birthday to the
 * OnVerifyListener, and a dismiss request reports onDismissed.
 */
package cn.sy233;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;

import java.lang.Character.UnicodeBlock;

/**
 * 输入身份证
 */

public class RealCardIdDialog extends BaseDialog {

    /**
     * Chooses how success is shown: a confirm dialog that closes this one when pressed, or a toast
     * followed by an immediate dismiss.
     */
    private boolean customDialog = false;
    private EditText nameEdit;
    private EditText idCardEdit;
    private OnVerifyListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(activity,"sy233dialog_real_card_id"), container, false);
        setupView(view);
        setTitle("实名认证");
        initViews();
        return view;
    }

    private void initViews() {

        nameEdit = (EditText) findViewByName("sy233ed_name");
        idCardEdit = (EditText) findViewByName("sy233ed_card_id");
        findViewByName("bt_commit").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // If any inserted character fails isCjkChar, the whole insertion is dropped by returning
        // ""; returning null keeps it. Pasting "张a", for example, inserts nothing. The
        // LengthFilter then caps the field at 10 chars.
        nameEdit.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {

                    Character ch = source.charAt(i);
                    if (!isCjkChar(ch)) {
                        return "";
                    }
                }
                return null;
            }
        }, new InputFilter.LengthFilter(10)});
    }

    public void setCustomDialog(boolean customDialog) {
        this.customDialog = customDialog;
    }

    public void setListener(OnVerifyListener listener) {
        this.listener = listener;
    }

    /**
     * Tests by Unicode block, one char at a time, so fullwidth Latin letters and general
     * punctuation also pass, while surrogate halves, such as those of extension-B ideographs, fall
     * outside every listed block.
     */
    public static boolean isCjkChar(char c) {
        UnicodeBlock ub = UnicodeBlock.of(c);
        if (ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == UnicodeBlock.GENERAL_PUNCTUATION
                || ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
            return true;
        }
        return false;
    }

    private void submit() {
        // Both values are trimmed; an empty name or an invalid ID shows a toast and sends nothing.
        String name = nameEdit.getText().toString().trim();
        String idCard = idCardEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast("请重输入姓名");
            return;
        }
        if (!isValidIdCard(idCard)) {
            showToast("身份证号格式不正确，请重新输入");
            return;
        }
        showLoading("正在认证...");
        // The result arrives later through the handlers tagged "successUpload" and "errorUpload",
        // which hide this loading indicator.
        AccountManager.getInstance(activity).authenticateRealName(getDialogName(), name, idCard, "successUpload", "errorUpload");
    }

    /**
     * The first regex branch takes 18 chars with a year of 18xx, 19xx or 20xx and a final digit or
     * X/x; the second takes 15 digits with a two-digit year. The day pattern allows 01–29, 30 and
     * 31 in any month, so 0231 passes.
     */
    public boolean isValidIdCard(String identity) {
        if (identity == null || "".equals(identity)) {
            return false;
        }
        //判断是否符合身份证号的基本格式
        String regularExpression = "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|" +
                "(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";
        boolean matches = identity.matches(regularExpression);
        if (matches) {
            // 15-digit IDs return true here without any checksum; only 18-character IDs go on to
            // the check digit.
            if (identity.length() != 18) {
                return matches;
            }

            char[] charArray = identity.toCharArray();
            //前17位的权重
            int[] idCardWi = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
            //第18位的校验值
            String[] idCardY = new String[]{"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
            //校验
            int sum = 0;
            // Each of the first 17 digits, which the regex guarantees, is multiplied by its
            // weight, and sum % 11 indexes idCardY; for example, a sum of 167 gives 167 % 11 = 2,
            // which selects "X".
            for (int i = 0; i < idCardWi.length; i++) {
                int current = Integer.parseInt(String.valueOf(charArray[i]));
                int count = current * idCardWi[i];
                sum += count;
            }
            char idCardLast = charArray[17];
            int idCardMod = sum % 11;

            // Both sides are upper-cased, so a final lowercase x is accepted.
            if (idCardY[idCardMod].toUpperCase().equals(String.valueOf(idCardLast).toUpperCase())) {
                return true;
            }
        }
        return false;
    }


    @CallbackMethad(id = "successUpload")
    private void onUploadSuccess() {
        // The listener is notified right away even in the confirm-dialog path, before the user
        // presses 确定.
        final UserInfo userInfo = getUserInfo();
        hideLoading();
        if (customDialog) {
            DialogUtils.createConfirmDialog(activity, "sy233custom_dialog", "认证成功", "如果游戏还提示未实名，请重启一下游戏", "", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            }).show();
        } else {
            showToast("认证成功");
            dismiss();
        }
        if (listener != null) {
            listener.onVerified(userInfo.birthday, true);
        }
    }

    @CallbackMethad(id = "errorUpload")
    private void onUploadError(int code, String msg) {
        // On failure the server message is shown and the dialog stays open for another attempt.
        hideLoading();
        showToast(msg);
    }


    @Override
    public void onDismissRequested(boolean dialogCreateCompleted) {
        super.onDismissRequested(dialogCreateCompleted);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public String getDialogName() {
        return "RealCardIdDialog";
    }

    public interface OnVerifyListener {
        void onDismissed();

        void onVerified(String birthDay, boolean realNamed);
    }
}
