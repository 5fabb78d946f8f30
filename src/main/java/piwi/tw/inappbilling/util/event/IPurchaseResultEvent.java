package piwi.tw.inappbilling.util.event;

/**
 * 購買結果的接收者, 以 PiwiBillingMainActivity.registerAfterPurchase 註冊
 */
public interface IPurchaseResultEvent {
}
