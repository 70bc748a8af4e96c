/*
 * Holds one shared HTTPBean, which starts as a new instance; setHttpBean replaces it and
 * getHttpBean returns it.
 */
package driver.sdklibrary.util;

import driver.sdklibrary.bean.HTTPBean;

/**
 * http配置信息
 */

public class HttpConfig {
    /**
     * http信息bean
     */
    public static HTTPBean httpBean=new HTTPBean();

    /**
     * 设置信息
     * @param httpBeans http信息bean
     */
    public static void setHttpBean(HTTPBean httpBeans){
        httpBean=httpBeans;
    }
    public static HTTPBean getHttpBean(){return httpBean;}
}
