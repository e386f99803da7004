/*
 * Static calls forward to the SdkMain singleton: login passes the activity and callback on, and
 * logout clears the session without using the activity.
 */
package cn.sy233.sdk;

import android.app.Activity;

import cn.sy233.SdkMain;
import cn.sy233.sdk.sdkcallback.ILoginCallback;

/**
 * The SDK's entry points for a channel adapter.
 */
public class SYAPI {
    public static void login(Activity activity, ILoginCallback callback) {
        SdkMain.getInstance().login(activity, callback);
    }

    public static void logout(Activity activity) {
        SdkMain.getInstance().clearSession();
    }

    public static void setRoleData(Activity activity, String roleId, String roleName, String roleLevel,
                                   String serverId, String serverName) {
        // updateRoleData takes server id, server name, role name, role id and role level, so the
        // arguments are reordered from this signature.
        SdkMain.getInstance().updateRoleData(activity, serverId, serverName, roleName, roleId, roleLevel);
    }
}
