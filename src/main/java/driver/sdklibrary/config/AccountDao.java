/*
 * Stores login records in the account table through one lazily created instance. Each row holds a
 * JSON string and a login type. Non-account types keep a single row that is updated in place,
 * while TYPE_ACCOUNT keeps a short list of entries with distinct usernames. saveAccount also flags
 * the saved type as the last login, which getLastLoginType reads back and clearLastLogin resets.
 * Each public method opens and closes the database itself.
 */
package driver.sdklibrary.config;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import driver.sdklibrary.bean.Account;

import java.util.ArrayList;
import java.util.List;

public class AccountDao extends GameDbHelper {


    /**
     * Integer codes stored in the type column; TYPE_NONE is also what getLastLoginType returns
     * when no row is flagged.
     */
    public static class AccountType {
        public static int TYPE_NONE = 0x00000000;
        public static int TYPE_FACEBOOK = 0x00000001;
        public static int TYPE_TWITTER = 0x00000002;
        public static int TYPE_QUICK_PLAY = 0x00000003;
        public static int TYPE_ACCOUNT = 0x00000004;
    }

    private String logTag = "AccountDao";

    private AccountDao(Context context) {
        super(context);
        if (instance != null) {
            throw new IllegalAccessError();
        }
    }

    private static AccountDao instance = null;

    /**
     * Double-checked creation under the class lock; only the Context from the first call reaches
     * the helper, and later contexts are ignored.
     */
    public static AccountDao getInstance(Context context) {
        if (instance == null) {
            synchronized (AccountDao.class) {
                if (instance == null) {
                    instance = new AccountDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * Runs inside one transaction. For TYPE_ACCOUNT, accountInfo must be Account JSON: an entry
     * with the same username is deleted first; otherwise, with three or more rows already stored,
     * one row is deleted; then the new row is inserted. Other types update their row, or insert
     * one when none exists.
     */
    public void saveAccount(int type, String accountInfo) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        Cursor cursor = db.rawQuery("SELECT * FROM account WHERE type = ?", new String[] {""+type});
        int recordNumber = cursor.getCount();
        if (type == AccountType.TYPE_ACCOUNT) {
            Account loginAccount = new Gson().fromJson(accountInfo, Account.class);
            List<Account> accounts = loadAccounts(db);
            boolean removedDuplicate = false;
            // Matching is by username, so a re-login replaces the stored entry. For example, with
            // A, B and C saved, saving B deletes the old B and inserts the new one, still three
            // rows.
            for (Account account : accounts) {
                if (account.getUsename().equals(loginAccount.getUsename())) {
                    db.execSQL("DELETE FROM account WHERE _id = ?", new String[]{""+account.getDbId()});
                    removedDuplicate = true;
                    break;
                }
            }
            // keep at most three saved accounts: drop the oldest one when the list is full
            if (recordNumber >= 3 && !removedDuplicate) {
                // This cursor comes from the type query run before any delete, so the row removed
                // is the first one that query returned.
                cursor.moveToFirst();
                int id = cursor.getInt(0);
                db.execSQL("DELETE FROM account WHERE _id = ?", new String[] {""+id});
            }
            cursor.close();
            db.execSQL("INSERT INTO account (accountInfo,type) VALUES (?,?)", new String[] {accountInfo, ""+type});
        } else {
            cursor.close();
            Log.d(logTag, "count:"+recordNumber);
            if (recordNumber > 0) {
                db.execSQL("UPDATE account SET accountInfo = ? WHERE type = ?", new String[] {accountInfo, ""+type});
            } else {
                db.execSQL("INSERT INTO account (accountInfo,type) VALUES (?,?)", new String[] {accountInfo, ""+type});
            }
        }

        // Clearing every row's flag and then setting it on the saved type leaves that type as the
        // only one getLastLoginType can find.
        db.execSQL("UPDATE account SET lastlogin = ? ", new String[] {"0"});
        db.execSQL("UPDATE account SET lastlogin = ? WHERE type = ?", new String[] {"1", ""+type});
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * With several flagged rows they all share one type, because saveAccount flags only the saved
     * type, so reading the first row is enough.
     */
    public int getLastLoginType() {
        int type = AccountType.TYPE_NONE;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT type FROM account WHERE lastlogin = ?", new String[] {"1"});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            type = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return type;
    }

    public String getAccountInfo(int type) {
        String accountInfo = null;
        // TYPE_NONE and TYPE_ACCOUNT both return null without opening the database; account-type
        // rows are read only through getAllAccounts.
        if (type == AccountType.TYPE_NONE) {
            return accountInfo;
        }

        if (type == AccountType.TYPE_ACCOUNT) {
            return accountInfo;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT accountInfo FROM account WHERE type = ?", new String[] {""+type});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            accountInfo = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return accountInfo;
    }

    public List<Account> getAllAccounts() {
        List<Account> accounts = new ArrayList<Account>();
        SQLiteDatabase db = getReadableDatabase();
        // Newest first, since _id is autoincrement; each Account gets its row _id through setDbId,
        // the value deleteAccount takes.
        Cursor cursor = db.rawQuery("SELECT _id,accountInfo FROM account WHERE type = ? ORDER BY _id DESC", new String[] {""+AccountType.TYPE_ACCOUNT});
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String accountString = cursor.getString(1);
            Account account = new Gson().fromJson(accountString, Account.class);
            account.setDbId(id);
            accounts.add(account);
        }
        cursor.close();
        db.close();
        return accounts;
    }

    /**
     * Same query as getAllAccounts, but it runs on the caller's open database and leaves it open,
     * so saveAccount can read inside its transaction.
     */
    private List<Account> loadAccounts(SQLiteDatabase db) {
        List<Account> accounts = new ArrayList<Account>();
        Cursor cursor = db.rawQuery("SELECT _id,accountInfo FROM account WHERE type = ? ORDER BY _id DESC", new String[] {""+AccountType.TYPE_ACCOUNT});
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String accountString = cursor.getString(1);
            Account account = new Gson().fromJson(accountString, Account.class);
            account.setDbId(id);
            accounts.add(account);
        }
        cursor.close();
        return accounts;
    }


    public void deleteAccount(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM account WHERE _id = ?", new String[] {""+id});
        db.close();
    }

    /**
     * After this, getLastLoginType returns TYPE_NONE until the next saveAccount.
     */
    public void clearLastLogin() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE account SET lastlogin = ? ", new String[] {"0"});
        db.close();
    }
}
