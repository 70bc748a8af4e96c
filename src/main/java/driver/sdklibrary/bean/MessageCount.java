package driver.sdklibrary.bean;

/**
 * Answer of the message-count call; data is the number of notices on the server.
 */
public class MessageCount extends BaseNetBean {

    /**
     * 0 when the answer has no data field.
     */
    private int data;

    public int getData() {
        return data;
    }
}
