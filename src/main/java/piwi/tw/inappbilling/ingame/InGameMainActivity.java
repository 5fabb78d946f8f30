/*
 * Opens the in-game top-up URL from ContentSetting, with the saved user fields added by
 * userDataUrl, in WebViewActivity. It then finishes at once, so it never shows a screen of its
 * own.
 */
package piwi.tw.inappbilling.ingame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import piwi.tw.inappbilling.util.WebViewActivity;
import piwi.tw.inappbilling.util.urlcontent.ContentSetting;

//MyCard 遊戲內儲值: 開啟儲值網頁
public class InGameMainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		var url = WebViewActivity.userDataUrl(this, ContentSetting.createInstance().getToMycardIngameUrl());
		var intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", url.toString());
		startActivity(intent);
		finish();
	}
}
