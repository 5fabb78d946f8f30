/*
 * Callback run when a settings subject finishes; update receives that subject.
 */
package piwi.tw.inappbilling.util.urlcontent;

public interface IGetSettingFinishedObserver {
	void update(IGetSettingFinishedSubject s);
}
