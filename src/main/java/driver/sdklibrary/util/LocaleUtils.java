/*
 * Saves a language choice through PrefsStore and applies it by changing the locale in the
 * application Resources configuration. It also maps the saved choice to an en or cn code.
 * applySavedLanguage reads the stored value back and applies it through setLanguage.
 */
package driver.sdklibrary.util;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import driver.sdklibrary.config.PrefsStore;

import java.util.Locale;

/**
 * 系统语言信息工具类
 */

public class LocaleUtils {
    /**
     * 设置语言
     *
     * @param application 应用
     * @param language    语言信息：0 跟随系统，1 英文，2 中文
     */
    public static void setLanguage(Application application, int language) {
        // The value is saved before it is checked, so even an unknown value is stored.
        PrefsStore.setLanguage(language);

        Resources resources = application.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();

        // Values other than 0, 1 or 2 leave the configuration's locale unchanged before
        // updateConfiguration runs.
        if (language == 0) {
            config.locale = Locale.getDefault();
        } else if (language == 1) {
            config.locale = Locale.ENGLISH;
        } else if (language == 2) {
            config.locale = Locale.CHINA;
        }

        resources.updateConfiguration(config, dm);
    }

    /**
     * 获取语言
     *
     * @return String
     */
    public static String getLanguageCode() {
        int language = PrefsStore.getLanguage();
        // The result defaults to en. A choice of 0, or any unknown value, follows the device
        // language and gives cn only when that language is zh.
        String lang = "en";
        if (language == 1) {
            lang = "en";
        } else if (language == 2) {
            lang = "cn";
        } else if ("zh".equals(Locale.getDefault().getLanguage().toLowerCase())) {
            lang = "cn";
        }
        return lang;
    }

    /**
     * 应用已经保存的语言
     *
     * @param application 应用
     */
    public static void applySavedLanguage(Application application) {
        int language = PrefsStore.getLanguage();
        setLanguage(application, language);
    }
}
