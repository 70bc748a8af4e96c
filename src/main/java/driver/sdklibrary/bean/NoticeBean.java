package driver.sdklibrary.bean;

import java.io.Serializable;

/**
 * One notice of the notice list. Serializable so it can be passed to the detail dialog.
 */
public class NoticeBean implements Serializable {

    private String title;
    /**
     * created_at is the server's text as sent; nothing here parses it.
     */
    private String created_at;
    private String desc;
    private String info_cate;

    public String getTitle() {
        return title;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getDesc() {
        return desc;
    }

    public String getInfo_cate() {
        return info_cate;
    }
}
