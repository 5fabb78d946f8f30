/*
 * Keeps one device UUID per install. The first constructor call reads it from preferences, or
 * creates a new one and commits it, then caches it in a static field. Until some instance has been
 * constructed, get returns null.
 */
package com.velbetix.ad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 裝置識別碼: 第一次產生後存入偏好設定, 之後都使用同一個
 */
public final class DeviceIdProvider {

	private static UUID uuid;

	public DeviceIdProvider(Context context) {
		synchronized (DeviceIdProvider.class) {
			if (uuid == null) {
				SharedPreferences prefs = context.getSharedPreferences("appPrefrences", Context.MODE_PRIVATE);
				String id = prefs.getString("deviceUuid", null);
				if (id == null) {
					id = UUID.randomUUID().toString();
					prefs.edit().putString("deviceUuid", id).commit();
				}
				uuid = UUID.fromString(id);
			}
		}
	}

	public static UUID get() {
		return uuid;
	}
}
