/*
 * Observer that, when settings finish, asks the billing activity held in MAIN_ACTIVITY to show its
 * notice text.
 */
package piwi.tw.inappbilling.util.urlcontent;

import piwi.tw.inappbilling.ingame.PiwiBillingMainActivity;

/**
 * 設定讀取完成後顯示公告
 */
public class NoticeLoad implements IGetSettingFinishedObserver {

	@Override
	public void update(IGetSettingFinishedSubject s) {
		((PiwiBillingMainActivity) PiwiBillingMainActivity.MAIN_ACTIVITY).setNoticeText();
	}
}
