/*
 * Shares one preference key name with the classes that use it.
 */
package com.velbetix.ad;

public interface IConstants {
	/** 偏好設定中主色的鍵 */
	String PRIMARY_COLOR = "PRIMARY_COLOR";
}
