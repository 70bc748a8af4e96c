/*
 * Opens the HarborPlay SQLite database at version 1. On first open it creates the account table:
 * an autoincrement _id, a JSON text column, an integer type and a lastlogin flag defaulting to 0.
 */
package driver.sdklibrary.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GameDbHelper extends SQLiteOpenHelper {

    private static String DB_NAME = "HarborPlay";

    public GameDbHelper(Context context) {
        super(context, DB_NAME, null,1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS account" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "accountInfo VARCHAR, " +
                "type INTEGER, " +
                "lastlogin INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


}
