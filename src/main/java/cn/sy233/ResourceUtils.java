/*
 * Looks up resource ids by name at runtime. Each typed getter passes a resource type to one
 * private lookup, which checks its arguments and asks Resources.getIdentifier for that name in the
 * application's package. getStringValue feeds the string id into getString.
 */
package cn.sy233;

import android.content.Context;

public class ResourceUtils {
	
	public static int getId(Context context, String attrName) {
		return getIdentifier(context, "id", attrName);
	}
	
	private static int getIdentifier(Context context, String type, String attrName) {
		// Null or blank arguments raise NullPointerException with a message instead of reaching
		// getIdentifier.
		if(context == null) 
			throw new NullPointerException("the context is null");
		if(type == null || type.trim().length() == 0)
			throw new NullPointerException("the type is null or empty");
		if(attrName == null || attrName.trim().length() == 0)
			throw new NullPointerException("the attrNme is null or empty");
		// getIdentifier returns 0 when no resource matches, and callers receive that 0 unchanged.
		return context.getResources().getIdentifier(
				attrName, type, context.getApplicationContext().getPackageName());
	}
	
	public static int getStringId(Context context, String attrName) {
		return getIdentifier(context, "string", attrName);
	}
	
	public static int getLayoutId(Context context, String attrName) {
		return getIdentifier(context, "layout", attrName);
	}
	
	public static int getStyleId(Context context, String attrName) {
		return getIdentifier(context, "style", attrName);
	}
	
	public static int getAnimId(Context context, String attrName) {
		return getIdentifier(context, "anim", attrName);
	}
	
	public static int getDrawableId(Context context, String attrName) {
		return getIdentifier(context, "drawable", attrName);
	}
	
	public static int getMipmapId(Context context, String attrName) {
		return getIdentifier(context, "mipmap", attrName);
	}
	
	public static int getColorId(Context context, String attrName) {
		return getIdentifier(context, "color", attrName);
	}
	
	public static String getStringValue(Context context, String attrName) {
		// An unknown name gives id 0, which makes getString throw Resources.NotFoundException.
		return context.getResources().getString(getStringId(context, attrName));
	}
}
