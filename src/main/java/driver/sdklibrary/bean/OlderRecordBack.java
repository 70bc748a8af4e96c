/*
 * Server response envelope whose data payload is a list of OlderRecord entries, extending
 * BaseNetBean.
 */
package driver.sdklibrary.bean;

import java.util.List;

public class OlderRecordBack extends BaseNetBean {

    private List<OlderRecord> data;

    public List<OlderRecord> getData() {
        return data;
    }

    public void setData(List<OlderRecord> data) {
        this.data = data;
    }
}
