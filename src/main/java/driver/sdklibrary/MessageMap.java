/*
 * Two static tables are filled once at class load. Message codes 1 and 2 map to string resource
 * ids, and four account type constants map to login label strings.
 */
package driver.sdklibrary;

import android.util.SparseArray;

import driver.sdklibrary.config.AccountDao;

/**
 * @description 所需要的常量,提示语等
 */

public class MessageMap {

    public static final SparseArray<Integer> messages;
    public static final SparseArray<String> loginLabels;

    static {

        // Values are R.string ids, not text, so callers resolve them through a Context.
        messages = new SparseArray<Integer>();
        messages.put(1, R.string.phonepermission);
        messages.put(2, R.string.connect_error);//连接错误

        loginLabels = new SparseArray<>();
        loginLabels.put(AccountDao.AccountType.TYPE_FACEBOOK, "facebook_login");
        loginLabels.put(AccountDao.AccountType.TYPE_TWITTER, "twitter_login");
        loginLabels.put(AccountDao.AccountType.TYPE_ACCOUNT, "account_login");
        loginLabels.put(AccountDao.AccountType.TYPE_QUICK_PLAY, "quick_login");

    }
}
