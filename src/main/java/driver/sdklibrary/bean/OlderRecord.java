package driver.sdklibrary.bean;

/**
 * One order of the order list. A status of 0 is a canceled order, any other value a paid one.
 */
public class OlderRecord {

    private String order_number;
    private String total;
    private String pay_mode;
    /**
     * A missing status also reads as 0, so such an order counts as canceled.
     */
    private int status;
    private String product_name;
    private String pay_time;

    public String getOrder_number() {
        return order_number;
    }

    public String getTotal() {
        return total;
    }

    public String getPay_mode() {
        return pay_mode;
    }

    public int getStatus() {
        return status;
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getPay_time() {
        return pay_time;
    }
}
