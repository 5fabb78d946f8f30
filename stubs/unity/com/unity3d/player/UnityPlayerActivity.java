// Stand-in for the Unity engine's player activity (com.unity3d.player.UnityPlayerActivity): it
// shows the stand-in UnityPlayer and passes pause, resume and destroy on to it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override
	protected void onDestroy() {
		mUnityPlayer.quit();
		super.onDestroy();
	}
}
