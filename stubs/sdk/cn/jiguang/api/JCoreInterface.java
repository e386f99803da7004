// Stand-in for the push core (JCore) that gives this device a uid: the uid comes from a registration,
// here a random one kept in SharedPreferences. setUid lets a test take the uid away (0 = none); init
// then fails, as JCore does when it can't register.
package cn.jiguang.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class JCoreInterface {
    private static SharedPreferences prefs;

    public static boolean init(Context context, boolean debug) {
        prefs = context.getSharedPreferences("jcore_stand_in", Context.MODE_PRIVATE);
        if (!prefs.contains("uid")) {
            prefs.edit().putLong("uid", 1 + new Random().nextInt(Integer.MAX_VALUE)).apply();
        }
        return getUid() != 0;
    }

    public static long getUid() {
        return prefs == null ? 0 : prefs.getLong("uid", 0);
    }

    public static void setUid(Context context, long uid) {
        context.getSharedPreferences("jcore_stand_in", Context.MODE_PRIVATE).edit().putLong("uid", uid).apply();
    }
}
