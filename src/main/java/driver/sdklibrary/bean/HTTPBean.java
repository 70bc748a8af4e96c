/*
 * Server response envelope whose data payload is a single LogincallBack, extending BaseNetBean.
 */
package driver.sdklibrary.bean;

public class HTTPBean extends BaseNetBean {
    private LogincallBack data;

    public synchronized void setData(LogincallBack data) {
        this.data = data;
    }

    public LogincallBack getData() {
        return data;
    }
}
