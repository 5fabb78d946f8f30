/*
 * Subject side of the settings-finished pairing: observers register, unregister, and are told
 * through notifyFinished.
 */
package piwi.tw.inappbilling.util.urlcontent;

public interface IGetSettingFinishedSubject {
	void register(IGetSettingFinishedObserver o);

	void unRegister(IGetSettingFinishedObserver o);

	void notifyFinished();
}
