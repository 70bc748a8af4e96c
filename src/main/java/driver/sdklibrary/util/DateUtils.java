package driver.sdklibrary.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式信息工具类
 */

public class DateUtils {
    /**
     * 默认的日期时间格式
     */
    public static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
    /**
     * 默认的日期格式
     */
    public static String datePattern = "yyyy-MM-dd";

    /**
     * 日期转换成字符串
     *
     * @param date    日期
     * @param pattern 格式
     * @return String
     */
    public static String formatDate(Date date, String pattern) {
        // A new SimpleDateFormat per call avoids sharing its non-thread-safe state between calls.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(date);
    }

}
