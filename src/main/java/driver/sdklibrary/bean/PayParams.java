/*
 * Plain holder for the values of one purchase: SDK key, player, game server, character, product,
 * order number and order total. All values are kept as strings, including the total, so no number
 * parsing, formatting or range check happens here.
 */
package driver.sdklibrary.bean;

public class PayParams {

    private String key;// sdk的密钥
    private String player_id;//玩家ID
    private String server_id;//游戏服ID
    private String character_id;//玩家角色ID
    private String product_id;//商品ID
    private String cp_order_number;//订单号
    private String total;//cp订单总额

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPlayer_id() {
        return player_id;
    }

    public void setPlayer_id(String player_id) {
        this.player_id = player_id;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getCharacter_id() {
        return character_id;
    }

    public void setCharacter_id(String character_id) {
        this.character_id = character_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getCp_order_number() {
        return cp_order_number;
    }

    public void setCp_order_number(String cp_order_number) {
        this.cp_order_number = cp_order_number;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    /**
     * Leaves every field null; each value is then filled through its setter.
     */
    public PayParams() {
    }

    /**
     * Sets five of the seven fields; key and player_id stay null until setKey and setPlayer_id are
     * called.
     */
    public PayParams(String server_id, String character_id, String product_id, String cp_order_number, String total) {
        this.server_id = server_id;
        this.character_id = character_id;
        this.product_id = product_id;
        this.cp_order_number = cp_order_number;
        this.total = total;
    }
}
