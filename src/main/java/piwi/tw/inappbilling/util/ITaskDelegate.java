package piwi.tw.inappbilling.util;

/**
 * 接收 GetUrlContentTask 的結果
 */
public interface ITaskDelegate {
	/**
	 * result is null when the request failed.
	 */
	void taskCompletionResult(String result);
}
