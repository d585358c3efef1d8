/*
 * Opens the local SQLite database at version 3. Its tables come from MessageCache.
 */
package co.welnevo.nelson.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.welnevo.nelson.model.repositories.firebase.MessageCache;

public class DatabaseHelper extends SQLiteOpenHelper {
  public DatabaseHelper(Context context) {
    super(context, "Nelson.db", null, 3);
  }

  @Override public void onCreate(SQLiteDatabase db) {
    MessageCache.createTables(db);
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any version change drops and recreates the tables, so cached rows are discarded instead of
    // migrated.
    MessageCache.dropTables(db);
    MessageCache.createTables(db);
  }
}
