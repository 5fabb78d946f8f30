/*
 * Looks up resource ids by name in the app's own package at run time. getIdentifier returns 0 when
 * no resource of that type and name exists.
 */
package piwi.tw.inappbilling.util;

import android.content.Context;

/**
 * 以名稱取得 app 的資源 id
 */
public class ResourceUtil {

	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
