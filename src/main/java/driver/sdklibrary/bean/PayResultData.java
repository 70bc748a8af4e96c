package driver.sdklibrary.bean;

/**
 * Answer of the recharge call; data holds the created order.
 */
public class PayResultData extends BaseNetBean {

    /**
     * Null when the answer carries no data object.
     */
    private PayResult data;

    public PayResult getData() {
        return data;
    }
}
