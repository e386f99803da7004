/*
 * Stores the game's last GameRoleInfo statically and hands out its role and server fields through
 * getters that never return null.
 */
package com.quicksdk.apiadapter.shouyou233;

import com.quicksdk.entity.GameRoleInfo;

/**
 * The role the game last reported; an unset field reads as "".
 */
public class CheckGameRoleInfo {
    /**
     * Never null: the setter replaces null with an empty GameRoleInfo, so the getters need no null
     * check on it.
     */
    private static GameRoleInfo roleInfo = new GameRoleInfo();

    public static void setGameRoleInfo(GameRoleInfo gameRoleInfo) {
        roleInfo = gameRoleInfo == null ? new GameRoleInfo() : gameRoleInfo;
    }

    public static String getGameRoleID() {
        return orEmpty(roleInfo.getGameRoleID());
    }

    public static String getGameRoleName() {
        return orEmpty(roleInfo.getGameRoleName());
    }

    public static String getGameRoleLevel() {
        // The role level comes from the info's user level.
        return orEmpty(roleInfo.getGameUserLevel());
    }

    public static String getServerID() {
        return orEmpty(roleInfo.getServerID());
    }

    public static String getServerName() {
        return orEmpty(roleInfo.getServerName());
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
