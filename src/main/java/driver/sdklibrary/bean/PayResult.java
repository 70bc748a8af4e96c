/*
 * Plain holder for a payment outcome: the order number, the player id and the total. All three are
 * strings with no validation or conversion, so a value never set stays null.
 */
package driver.sdklibrary.bean;

public class PayResult {
    private String order_number;
    private String player_id;
    private String total;

    public String getOrder_number() {
        return order_number;
    }

    public void setOrder_number(String order_number) {
        this.order_number = order_number;
    }

    public String getPlayer_id() {
        return player_id;
    }

    public void setPlayer_id(String player_id) {
        this.player_id = player_id;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
