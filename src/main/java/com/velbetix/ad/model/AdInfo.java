/*
 * Per-ad state held in the list returned by AppConnection.getAds: identifiers, content, type,
 * layout, a click flag and the view showing the ad. ActionRecorder.checkStatus reads and rewrites
 * the timestamp to throttle click reports for the ad at a given list index.
 */
package com.velbetix.ad.model;

import android.view.View;

/**
 * 广告信息类，用于记录广告的内容及状态等信息
 */
public final class AdInfo {
	
	private String appId = null;
	private String adId = null;
	private String content = null;
	private boolean clicked = false;
	private short adType = 0;
	private View view = null;
	/**
	 * Milliseconds of the last click report; 0 means none yet, which lets the next click through
	 * and sets the value.
	 */
	private long timestamp = 0;
	private String layout = "0";
	
	/**
	 * 获取应用id
	 */
	public final String getAppId() {
		return appId;
	}
	
	public final void setTimestamp(long time) {
		timestamp = time;
	}
	
	public final void setView(View view) {
		this.view = view;
	}
	
	public final void setAppId(String id) {
		appId = id;
	}
	
	public final void setAdType(short type) {
		adType = type;
	}
	
	public final void setClicked(boolean type) {
		clicked = type;
	}
	
	/**
	 * 获取广告id
	 */
	public final String getAdId() {
		return adId;
	}
	
	/**
	 * 设置广告id
	 */
	public final void setAdId(String id) {
		adId = id;
	}
	
	/**
	 * 获取广告内容
	 */
	public final String getContent() {
		return content;
	}
	
	public final void setContent(String c) {
		content = c;
	}
	
	public final void setLayout(String type) {
		layout = type;
	}
	
	public final boolean isClicked() {
		return clicked;
	}
	
	public final short getAdType() {
		return adType;
	}
	
	public final View getView() {
		return view;
	}
	
	public final long getTimestamp() {
		return timestamp;
	}
	
	public final String getLayout() {
		return layout;
	}
}
