/*
 * Holds the logged-in user's profile, account bindings, balances and sub-accounts, serialized as
 * one object. The selected sub-account is not stored in this object: its id lives in CacheManager
 * under currentSubId. saveSubAccount writes that id, and getCurrentSubAccount reads it back
 * against the son list. setMoney copies a fetched UserBalance into the balance fields. UserInfo
 * equality uses uName only, while sub-accounts compare by id.
 */
package cn.sy233.sdk.usercenter.model;

import android.text.TextUtils;

import cn.sy233.CacheManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserInfo implements Serializable {

    public String uName = "", uid = "", token = "", phone = "", inroduce = "";

    public String nicknameQQ = "", openIdQQ = "";

    public boolean isAuth;

    public boolean isLoginPwd;

    public boolean isAuthModal;

    /**
     * setMoney fills balance from UserBalance.vMoney and platformMoney from pMoney, so the names
     * here do not match the source names.
     */
    public int balance;

    public int platformMoney;

    public int pGameMoney;

    public boolean isPayPwd;

    public String outUserId = "";

    public String disDec = "";//折扣时间描述

    public int disVal;//折扣率

    public String usericon = "";

    public int pVal = 100;

    public String nickname = "";

    public boolean isReflash = false;

    public String birthday = "";

    public int age;

    public String other = "";

    public long lastLoginTime;

    public int totalcoupon;

    /**
     * getLoginType reads through this reference, so it must be set before that call.
     */
    public LoginModel loginModel;

    //是否恢复游戏
    public boolean resumeGame;

    /**
     * Changing this value makes previously serialized instances fail to deserialize; the same
     * applies to SubAccount's value.
     */
    private static final long serialVersionUID = 25454545454L;

    /**
     * Null until saveSubAccount creates it, unless it is assigned from elsewhere.
     */
    public List<SubAccount> son;

    /**
     * One sub-account with its chosen role and zone, plus two flags that default to false; status
     * decides whether it is available.
     */
    public static class SubAccount implements Serializable {
        public boolean isDefault = false;
        public boolean isAddButton = false;
        public String id = "", nickname = "", token = "";
        public String roleId = "", roleName = "", roleLevel = "";
        public String zoneId = "", zoneName = "";
        public int status;
        private static final long serialVersionUID = 5555555555L;

        /**
         * Overwrites all five role and zone fields at once, mapping the arguments in order to
         * roleId, roleName, roleLevel, zoneId and zoneName.
         */
        public void setRoleData(String role, String roleName, String level, String zone, String zoneName) {
            this.roleId = role;
            this.roleName = roleName;
            this.roleLevel = level;
            this.zoneId = zone;
            this.zoneName = zoneName;
        }

        /**
         * Only status 1 or 2 counts as available; the default 0 and every other value hide the
         * entry from getCurrentSubAccount.
         */
        public boolean isAvailable() {
            return status == 1 || status == 2;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            SubAccount that = (SubAccount) obj;
            // Identity is id alone, so two entries with the same id but different roles are equal;
            // the indexOf call in saveSubAccount depends on this.
            return id != null ? id.equals(that.id) : that.id == null;
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }
    }

    /**
     * First records subAccount.id as current in the cache, then looks it up. If an available entry
     * with that id exists, the new object replaces it in place and inherits its nickname;
     * otherwise the new object is appended. Because the lookup requires isAvailable, an existing
     * entry with a status other than 1 or 2 is not replaced, and a second entry with the same id
     * is added.
     */
    public void saveSubAccount(SubAccount subAccount) {
        CacheManager.getInstance().put("currentSubId", subAccount.id);
        if (son == null) {
            son = new ArrayList<>();
        }
        SubAccount savedAccount = getCurrentSubAccount();
        if (savedAccount != null) {
            subAccount.nickname = savedAccount.nickname;
            son.set(son.indexOf(savedAccount), subAccount);
        } else {
            son.add(subAccount);
        }
    }

    /**
     * Reads the current id from the cache, with empty meaning unset, and returns the first
     * available entry in son with that id. Returns null when son is null or when no available
     * entry matches.
     */
    public SubAccount getCurrentSubAccount() {
        if (son != null) {
            String sub = CacheManager.getInstance().getOrDefault("currentSubId", "");
            for (SubAccount item : son) {
                if (item.id.equals(sub) && item.isAvailable()) {
                    return item;
                }
            }
            return null;
        }
        return null;
    }

    public void unBindQQ() {
        nicknameQQ = "";
        openIdQQ = "";
    }

    /**
     * These binding checks treat null and empty the same way through TextUtils.isEmpty.
     */
    public boolean isBindPhone() {
        return !TextUtils.isEmpty(phone);
    }

    public boolean isBindUser() {
        return !TextUtils.isEmpty(uName);
    }

    public boolean isBindQQ() {
        return !TextUtils.isEmpty(openIdQQ);
    }

    /**
     * A null argument leaves every field unchanged; otherwise seven fields are overwritten, and
     * disDec can become null.
     */
    public void setMoney(UserBalance userBalance) {
        if (userBalance != null) {
            this.balance = userBalance.vMoney;
            this.platformMoney = userBalance.pMoney;
            this.isPayPwd = userBalance.isPayPwd;
            this.disDec = userBalance.disDec;
            this.disVal = userBalance.disVal;
            this.pGameMoney = userBalance.pGameMoney;
            this.totalcoupon = userBalance.totalcoupon;
        }
    }

    /**
     * loginModel must not be null here, or this throws.
     */
    public int getLoginType() {
        return loginModel.loginType;
    }

    /**
     * A user counts as a guest only when account name, phone and QQ open id are all empty; having
     * just a phone number is enough to not be a guest.
     */
    public boolean isGuest() {
        return TextUtils.isEmpty(this.uName) && TextUtils.isEmpty(this.phone) && TextUtils.isEmpty(this.openIdQQ);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        UserInfo userInfo = (UserInfo) obj;
        // Compares uName only, so two instances with different uids but the same account name are
        // equal, including two guests whose uName is empty.
        return uName != null ? uName.equals(userInfo.uName) : userInfo.uName == null;
    }

    @Override
    public int hashCode() {
        return uName != null ? uName.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Builds debug text from most fields, including the son list and loginModel, which prints
        // Object's default form because LoginModel defines no toString.
        return "UserInfo{" +
                "uName='" + uName + '\'' +
                ", uid='" + uid + '\'' +
                ", token='" + token + '\'' +
                ", phone='" + phone + '\'' +
                ", inroduce='" + inroduce + '\'' +
                ", nicknameQQ='" + nicknameQQ + "" +
                openIdQQ + "" +
                isLoginPwd +
                ", balance=" + balance +
                ", platformMoney=" + platformMoney +
                ", pGameMoney=" + pGameMoney + "" +
                isPayPwd + "" +
                disDec + '\'' +
                ", usericon='" + usericon + "" +
                disVal +
                ", pVal=" + pVal +
                ", nickname='" + nickname + '\'' +
                ", isReflash=" + isReflash + "" +
                son +
                ", loginModel=" + loginModel +
                '}';
    }

}
