/*
 * Holds UI settings fetched from the backend, such as ad and billing URLs, in one shared instance.
 * reLoadSetting starts a GetUrlContentTask for a product, and the task later calls
 * taskCompletionResult with JSON text. That method parses each field, closes the wait dialog and
 * notifies registered observers such as AdvControl. Getters return null until a load fills the
 * fields.
 */
package piwi.tw.inappbilling.util.urlcontent;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import piwi.tw.inappbilling.ingame.PiwiBillingMainActivity;
import piwi.tw.inappbilling.util.GetUrlContentTask;
import piwi.tw.inappbilling.util.ITaskDelegate;
import piwi.tw.inappbilling.util.Setting;
import piwi.tw.inappbilling.util.WaitDialog;
import piwi.tw.inappbilling.util.exception.InAppBillingException;

/**
 * 此類別代表從後台取得一些UI設定的內容
 * 如廣告URL
 *
 */
public class ContentSetting implements ITaskDelegate,IGetSettingFinishedSubject {
	
	/**
	 * Single shared instance returned by createInstance, so every caller sees the same fields and
	 * the same observer list.
	 */
	private static ContentSetting CONTENT_SETTING = new ContentSetting();
	private String _advUrl;
	private String _noticeUrl;
	private String _toMycardBillingUrl;
	private String _toMycardIngameUrl;
	private String _toLoginUrl;
	private String _toRegisterUrl;
	
	private String _productItemPriceUrl;
	private String _mycardBillingServiceList;
	private String _mycardInGame3_1;
	
	
	/**
	 * Cleared when a reload starts and set during parsing, so it reads false while a fetch is
	 * pending.
	 */
	private boolean _load = false;
	private List<IGetSettingFinishedObserver> _observerList = new ArrayList<IGetSettingFinishedObserver>();
	
	public static ContentSetting createInstance(){	return CONTENT_SETTING;}
	
	public void reLoadSetting(Activity activity, String product){
		this._load=false;
		GetUrlContentTask urlTask = new GetUrlContentTask(activity, this);
		// The product is appended directly to the settings address, with no separator added here.
		urlTask.execute(Setting.GET_SETTING_URL+product,null,null);
	}
	
	@Override
	public void taskCompletionResult(String result) {
		try{
			JSONObject json = new JSONObject(result);
			// getString throws if a key is missing, so parsing stops at the first absent key.
			// Fields read before it keep their new values, and the dialog close and the
			// notification are skipped.
			this._advUrl = json.getString("advUrl");
			this._noticeUrl = json.getString("noticeUrl");
			this._toMycardBillingUrl = json.getString("toMycardBillingUrl");
			this._toMycardIngameUrl = json.getString("toMycardIngameUrl");
			
			this._productItemPriceUrl = json.getString("productItemPriceUrl");
			this._mycardBillingServiceList = json.getString("mycardBillingServiceList");
			this._mycardInGame3_1 = json.getString("mycardInGame3_1");
			
			// Set before the register and login keys are read, so a failure on those keys leaves
			// the flag true without notifying observers.
			this._load = true;
			
			this._toRegisterUrl=json.getString("toRegisterUrl");
			this._toLoginUrl=json.getString("toLoginUrl");
			
			WaitDialog.createInstance().close();
			
			notifyFinished();
			
		}catch(Exception e){
			InAppBillingException.process(PiwiBillingMainActivity.MAIN_ACTIVITY, "taskCompletionResult",e.getLocalizedMessage());
		}
		
	}
	
	public String getAdvUrl(){return this._advUrl;}
	
	public String getNoticeUrl(){return this._noticeUrl;}
	
	
	public String getToMycardBillingUrl(){return this._toMycardBillingUrl;}
	
	public String getToMycardIngameUrl(){return this._toMycardIngameUrl;};
	
	public String getProductItemPriceUrl(){return this._productItemPriceUrl;}
	
	public String getMycardBillingServiceList(){return this._mycardBillingServiceList;}
	
	public String getMycardInGame3_1(){return this._mycardInGame3_1;}
	
	public boolean getLoad(){return _load;}
	
	public String  getRegisterUrl(){return this._toRegisterUrl;}
	public String getLoginUrl(){return this._toLoginUrl;}
	
	@Override
	public void register(IGetSettingFinishedObserver o) {
		synchronized(this._observerList){
			this._observerList.add(o);			
		}
		
	}

	@Override
	public void unRegister(IGetSettingFinishedObserver o) {
		synchronized(this._observerList){
			this._observerList.remove(o);
		}
		
	}

	@Override
	public void notifyFinished() {
		synchronized(this._observerList){
			// Observers run while the list lock is held, so an update must not register or
			// unregister, because that would change the list during iteration.
			for(IGetSettingFinishedObserver o: this._observerList)
				o.update(this);
		}
		
	}
	
	public void unRegisterAll(){
		synchronized(this._observerList){
			this._observerList.clear();
		}
	}

}
