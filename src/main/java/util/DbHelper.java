/*
 * Opens the app's SQLite database at schema version 1 and creates the consumelog table on first
 * open; the tests read and write purchase rows through it.
 */
package util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: consumelog holds each purchase from the store until the server has
 * confirmed it.
 */
public class DbHelper extends SQLiteOpenHelper {
    public DbHelper(Context context) {
        super(context, "jalvidex.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns are nullable and orderid has no unique key, so the same order could be stored
        // twice; _id keeps insertion order.
        db.execSQL("CREATE TABLE consumelog (_id INTEGER PRIMARY KEY AUTOINCREMENT, orderid TEXT,"
                + " productid TEXT, itemdetail TEXT, itempurchase TEXT, ptoken TEXT, signature TEXT,"
                + " rescode INTEGER, rstate INTEGER, pstate INTEGER, xtmills INTEGER,"
                + " pricemicro INTEGER, currency TEXT)");
    }

    /**
     * Empty: raising the version past 1 leaves an existing consumelog as it was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
