package driver.sdklibrary.bean;

import java.util.List;

/**
 * Answer of the notice-list call: one page of notices.
 */
public class NoticeListBack extends BaseNetBean {

    /**
     * Null, not empty, when the answer has no data field.
     */
    private List<NoticeBean> data;

    public List<NoticeBean> getData() {
        return data;
    }
}
