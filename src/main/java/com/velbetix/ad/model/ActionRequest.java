/*
 * Mutable holder for one action report, filled by the caller and read field by field by
 * ActionRecorder's buildRequestUrl and checkStatus. Fields start null except adLayout "0" and
 * actionType 0. A type of 0 matches no case in buildRequestUrl, so setActionType must be called
 * first. adType stays 0 until setAdType is called and is 1 from then on.
 */
package com.velbetix.ad.model;

/**
 * 动作请求类，用于拉广告活动发送拉请求
 */
public final class ActionRequest {

	private String appId = null;
	private String adId = null;
	private String time = null;
	/**
	 * Sent only for dial actions (type 3).
	 */
	private String content = null;
	private String adLayout = "0";
	private short actionType = 0;
	private short adType = 0;

	/**
	 * 获取应用id
	 */
	public final String getAppId() {
		return appId;
	}
	
	/**
	 * 设置应用id
	 */
	public final void setAppId(String id) {
		appId = id;
	}
	
	public final void setActionType(short type) {
		actionType = type;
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
	 * 设置广告类型 (固定为1, 忽略参数)
	 */
	public final void setAdType(short type) {
		adType = 1;
	}
	
	/**
	 * 获取init回应时间
	 */
	public final String getTime() {
		return time;
	}
	
	public final void setTime(String time) {
		this.time = time;
	}

	public final short getActionType() {
		return actionType;
	}
	
	public final void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * 获取广告类型
	 */
	public final short getAdType() {
		return adType;
	}
	
	/**
	 * 设置广告大小
	 */
	public final void setAdLayout(String layout) {
		this.adLayout = layout;
	}
	
	public final String getContent() {
		return content;
	}
	
	/**
	 * 获取广告大小
	 */
	public final String getAdLayout() {
		return adLayout;
	}
}
