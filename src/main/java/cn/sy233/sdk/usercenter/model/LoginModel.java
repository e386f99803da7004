/*
 * Stores one saved login: account name, third-party open id, display fields, login type, and a
 * password kept only in encrypted, encoded form. setPwd either stores a value that is already
 * encrypted as it is, or encrypts plain text through DesedeCipher and encodes it with ByteEncoder;
 * getPwd reverses those two steps. equals and hashCode treat two logins as the same when uName and
 * openId both match.
 */
package cn.sy233.sdk.usercenter.model;

import android.text.TextUtils;

import cn.sy233.ByteEncoder;
import cn.sy233.DesedeCipher;

import java.io.Serializable;

public class LoginModel implements Serializable {
    public static final int PHONE_TYPE = 1;
    public static final int USER_type = 2;
    public static final int QQ_type = 3;

    public static final int GUEST_TYPE = 4;

    public static final int ONE_KEY_LOGIN = 5;

    public String uName = "";

    /**
     * Written only through setPwd, so it holds either a caller-supplied encrypted value or this
     * class's own encoded ciphertext.
     */
    private String pwd = "";

    public String openId = "";

    public String usericon = "";

    public String nickname = "";

    public String jgToken = "";

    /**
     * Defaults to PHONE_TYPE, which is 1; the other types run from 2 to 5.
     */
    public int loginType = PHONE_TYPE;

    //是否自动登录
    public boolean isAutoLogin = true;

    /**
     * Returns empty both when nothing is stored and when decoding or decryption throws, so callers
     * cannot tell a failed decrypt from a missing password.
     */
    public String getPwd() {
        if (TextUtils.isEmpty(pwd)) {
            return "";
        }
        try {
            return new String(DesedeCipher.decrypt(ByteEncoder.decode(pwd), ByteEncoder.decode("")));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoginModel that = (LoginModel) o;
        // Both fields default to empty; if either is set to null, this and hashCode throw
        // NullPointerException.
        return uName.equals(that.uName) && openId.equals(that.openId);
    }

    @Override
    public int hashCode() {
        int result = uName.hashCode();
        result = 31 * result + openId.hashCode();
        return result;
    }

    /**
     * Pass isEncrypted as true for a value already in stored form; otherwise the text is turned
     * into bytes with the platform default charset, then encrypted and encoded. If that fails, the
     * stored password becomes empty.
     */
    public void setPwd(String pwd, boolean isEncrypted) {
        if (isEncrypted) {
            this.pwd = pwd;
            return;
        }
        try {
            this.pwd = ByteEncoder.encode(DesedeCipher.encrypt(pwd.getBytes(), ByteEncoder.decode("")));
        } catch (Exception e) {
            e.printStackTrace();
            this.pwd = "";
        }
    }

}
