/*
 * Checks whether a string looks like an email address, using one compiled pattern shared by all
 * calls.
 */
package driver.sdklibrary.util;

import java.util.regex.Pattern;

/**
 * 邮箱格式校验工具类
 */

public class EmailValidator {
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * 是否为合法邮箱，null返回false
     */
    public static boolean isValid(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }
}
