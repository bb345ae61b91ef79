/*
 * Opens the GreenDAO database file "log.db". onUpgrade is empty, so a schema version change leaves
 * existing tables and rows as they are.
 */
package jp.solvinor.wifireconnect.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.solvinor.wifireconnect.model.v1.dao.DaoMaster;

public class DBOpenHelper extends DaoMaster.OpenHelper {
    public DBOpenHelper(Context context) {
        super(context, "log.db", null);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
