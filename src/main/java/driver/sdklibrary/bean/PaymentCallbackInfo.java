/*
 * Mutable pair of a numeric code and a message, with public fields and no logic.
 */
package driver.sdklibrary.bean;

public class PaymentCallbackInfo {
    public int code;
    public String msg;
}
