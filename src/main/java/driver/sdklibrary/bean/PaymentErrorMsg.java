/*
 * Same shape as PaymentCallbackInfo: a public numeric code and message with no behaviour.
 */
package driver.sdklibrary.bean;

public class PaymentErrorMsg {
    public int code;
    public String msg;
}
