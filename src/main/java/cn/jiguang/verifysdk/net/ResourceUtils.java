package cn.jiguang.verifysdk.net;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Finds the auth page's images by bare name among the app's drawables and mipmaps.
 */
public class ResourceUtils {

    public static Drawable getAppIcon(Context context) {
        // loadIcon gives the system's default icon when the app has none.
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    /**
     * Throws Resources.NotFoundException when no drawable or mipmap has that name, so callers can
     * fall back to their default image.
     */
    public static int getResourceId(Context context, String name) {
        Resources resources = context.getResources();
        // Drawables are tried first, so a drawable and a mipmap with the same name resolve to the
        // drawable.
        int id = resources.getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier returns 0 when nothing has that name.
        if (id == 0) {
            id = resources.getIdentifier(name, "mipmap", context.getPackageName());
        }
        if (id == 0) {
            throw new Resources.NotFoundException("resource not found: " + name);
        }
        return id;
    }

    /**
     * Unlike getResourceId, this returns 0 instead of throwing when no anim has the name.
     */
    public static int getAnimationResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }
}
