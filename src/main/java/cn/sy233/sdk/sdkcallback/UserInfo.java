/*
 * Holds the logged-in player's account, profile and login details as public mutable fields, all
 * filled once by the constructor.
 */
package cn.sy233.sdk.sdkcallback;

/**
 * The player the game gets after a login: uid is the chosen sub-account's id.
 */
public class UserInfo {
    public String uid;
    public String userIcon;
    public String nickName;
    public String token;
    public boolean isAuth;
    public String birthday;
    public boolean resumeGame;
    public String other;
    public int age;

    /**
     * Arguments come in field declaration order.
     */
    public UserInfo(String uid, String userIcon, String nickName, String token, boolean isAuth,
                    String birthday, boolean resumeGame, String other, int age) {
        this.uid = uid;
        this.userIcon = userIcon;
        this.nickName = nickName;
        this.token = token;
        this.isAuth = isAuth;
        this.birthday = birthday;
        this.resumeGame = resumeGame;
        this.other = other;
        this.age = age;
    }
}
