// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer): the engine is not
// rebuilt here. It is an empty view with only the members that the game activities call, and it
// logs each message sent to the game under the tag "Unity".
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	public static final String TAG = "Unity";
	public static final String PLAYER_TAG = "UnityPlayer";

	public UnityPlayer(Context context) {
		super(context);
		setFocusableInTouchMode(true);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The game never receives the message here, unlike Unity, where the named GameObject's method
	 * is called with it.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "\t" + method + "\t" + message);
	}

	public View getView() {
		return this;
	}

	public Bundle getSettings() {
		return new Bundle();
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.d(PLAYER_TAG, "init " + glesMode + " " + trueColor8888);
	}

	public void pause() {
		Log.d(PLAYER_TAG, "pause");
	}

	public void resume() {
		Log.d(PLAYER_TAG, "resume");
	}

	public void quit() {
		Log.d(PLAYER_TAG, "quit");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.d(PLAYER_TAG, "configurationChanged " + newConfig.orientation);
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.d(PLAYER_TAG, "windowFocusChanged " + hasFocus);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(PLAYER_TAG, "onKeyDown " + keyCode);
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d(PLAYER_TAG, "onKeyUp " + keyCode);
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		Log.d(PLAYER_TAG, "onKeyMultiple " + keyCode);
		return false;
	}
}
