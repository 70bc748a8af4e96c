/*
 * Turns the payment parameter JSON handed in by the game into a PayParams object through the
 * shared JsonParser instance.
 */
package driver.sdklibrary.util;

import driver.sdklibrary.api.JsonParser;
import driver.sdklibrary.bean.PayParams;

/**
 * 支付参数解析工具类
 */

public class PayParamUtils {
    /**
     * 把游戏传入的支付参数json解析为PayParams
     */
    public static PayParams parse(String json) {
        return JsonParser.getInstance().fromJson(json, PayParams.class);
    }
}
