/*
 * Creates the five tables of the "GalapaDB" SQLite database, covering per-tab history and
 * position, bookmarks, tabs and global history, the first time it is opened. onUpgrade is empty,
 * so raising VERSION changes no schema.
 */
package jp.zalleno.android.galapa;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Galapaで使われるSQLiteOpenHelperの実装です。
 *
 */
public class GalapaSQLiteOpenHelper extends SQLiteOpenHelper {
	/**
	 * Passed to SQLiteOpenHelper; a higher value on an existing database makes Android call
	 * onUpgrade.
	 */
	private final static int VERSION = 1;

	public GalapaSQLiteOpenHelper(Context context) {
	    super(context, "GalapaDB", null, VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table history(" +
				"id integer primary key," +
				"tab int not null," +
				"url text not null," +
				"scroll int not null" +
				")");

		db.execSQL("create table history_position(" +
				"id integer primary key," +
				"tab int not null," +
				"position int not null," +
				"max_position int not null" +
				")");

		// parent_id and url are nullable, unlike in the other tables.
		db.execSQL("create table bookmark(" +
				"id integer primary key autoincrement," +
				"sort_no integer not null," +
				"type integer not null," +
				"parent_id integer," +
				"title text not null," +
				"url text" +
				")");

		db.execSQL("create table tab(" +
				"id integer primary key not null," +
				"is_active integer not null," +
				"title text" +
				")");

		db.execSQL("create table global_history(" +
				"id integer primary key autoincrement," +
				"title text," +
				"url text not null," +
				"add_date int not null" +
				")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
