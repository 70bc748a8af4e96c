/*
 * Callback run when payment ends; no arguments and no result.
 */
package driver.sdklibrary.interfaces;

public interface OnPayEnd {

    /**
     * 支付结束
     */
    void onPayEnd();
}
