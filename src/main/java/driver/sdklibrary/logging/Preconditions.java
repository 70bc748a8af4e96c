/*
 * Throws an IllegalArgumentException whose message is the format string with the arguments filled
 * in by String.format.
 */
package driver.sdklibrary.logging;

/**
 * 参数验证工具类
 */

public class Preconditions {
    /**
     * 抛出带格式化信息的非法参数异常
     */
    public static void throwIllegalArgument(String format, Object... args) {
        throw new IllegalArgumentException(String.format(format, args));
    }
}
