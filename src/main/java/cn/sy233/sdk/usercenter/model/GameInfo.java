/*
 * Serializable game settings: channel id, server name, app key, and an isLa flag that defaults to
 * false.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

public class GameInfo implements Serializable {

    public String channelId, serverName, appKey;

    public boolean isLa = false;

}
