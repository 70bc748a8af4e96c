/*
 * Accepts a message and discards it, because the method body is empty.
 */
package driver.sdklibrary.util;

/**
 * 日志相关工具类
 */

public class EmptyLogger {
    public static final void logMessage(String message) {
    }
}
