/*
 * Keeps the pages the user visited in the global_history table of the shared database
 * GalapaBrowser.db and reads them back newest first or by search term. One instance comes from
 * getInstance. addHistory skips a URL equal to the one it last added. deleteOldHistory cuts the
 * table back to the 1000 highest ids. deleteAllHistory clears the table and deletes favicon files
 * that no bookmark uses.
 */
package jp.zalleno.android.galapa;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.zalleno.android.galapa.activity.GalapaBrowser;

/**
 * グローバル履歴です。
 * ユーザが訪れたHTMLページの履歴を保存します。
 * 
 */
public class GlobalHistory {
	// グローバル履歴の上限
	private static final int GLOBAL_HISTORY = 1000;

	/**
	 * addDate is the visit day as an eight-digit yyyyMMdd number, so later days compare greater.
	 */
	public static class History {
		public String url;
		public String title;
		public int addDate;
	}

	private static GlobalHistory __instance = null;

	/**
	 * Held only in memory, so just back-to-back repeats are skipped: visits A, A, B, A store A, B,
	 * A.
	 */
	private String _lastHistory;

	private GlobalHistory() {
	}

	/**
	 * GlobalHistoryクラスのインスタンスを取得します。
	 * @return GlobalHistoryクラスのインスタンス
	 */
	public static GlobalHistory getInstance() {
		if (__instance == null)
			__instance = new GlobalHistory();

		return __instance;
	}

	/**
	 * 履歴の一覧を返します
	 * @return 履歴の一覧
	 */
	public List<History> getHistories() {
		SQLiteDatabase db = GalapaBrowser.db;
		List<History> result = new ArrayList<History>();

		// Newest day first; within one day, the later insert first.
		Cursor c = db.rawQuery("select url,title,add_date from global_history order by add_date desc,id desc", null);
		while (c.moveToNext()) {
			History ret = new History();
			ret.url = c.getString(0);
			ret.title = c.getString(1);
			ret.addDate = c.getInt(2);

			result.add(ret);
		}
		c.close();

		return result;
	}

	/**
	 * 検索語でグローバル履歴を調べます。
	 * @param s 検索語
	 * @return ヒットした履歴のリスト
	 */
	public List<History> search(String s) {
		SQLiteDatabase db = GalapaBrowser.db;
		List<History> result = new ArrayList<History>();

		s = '%' + s + '%';
		Cursor c = db.rawQuery("select url,title,add_date from global_history where substr(url,7) like ? or title like ? order by id desc", new String[] { s, s });
		while (c.moveToNext()) {
			History ret = new History();
			ret.url = c.getString(0);
			ret.title = c.getString(1);
			ret.addDate = c.getInt(2);

			result.add(ret);
		}
		c.close();

		return result;
	}

	/**
	 * 履歴を全て消去します
	 */
	synchronized public void deleteAllHistory() {
		SQLiteDatabase db = GalapaBrowser.db;
		db.beginTransaction();

		try {
			// Favicon files are removed first, and only when the URL has no bookmark. These are
			// file deletions, which a rollback of the transaction does not undo.
			Cursor cursor = db.rawQuery("select url from global_history", null);
			while(cursor.moveToNext()) {
				String url = cursor.getString(0);
				File icon = Bookmark.getInstance().faviconPathOfURL(url);
				if(!icon.exists())
					continue;

				if(!Bookmark.getInstance().hasBookmark(url))
					icon.delete();
			}
			cursor.close();

			SQLiteStatement stmt =
					db.compileStatement("delete from global_history");
			stmt.executeInsert();
			stmt.close();

			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
	}

	/**
	 * 引数のURLがグローバル履歴に存在するか調べます。
	 * @param url 存在を調べるための引数
	 * @return 存在していればtrue、していなければfalse
	 */
	public boolean hasHistory(String url) {
		SQLiteDatabase db = GalapaBrowser.db;
		Cursor cursor =
				db.rawQuery("select count(*) from global_history where url=?", new String[] { url });

		try {
			cursor.moveToFirst();
			// count(*) always yields exactly one row, so moveToFirst finds it even when the table
			// is empty.
			return cursor.getInt(0) > 0;
		}finally {
			cursor.close();
		}
	}

	/**
	 * グローバル履歴の上限に達していたら古い履歴を消去します。
	 */
	public void deleteOldHistory() {
		SQLiteDatabase db = GalapaBrowser.db;

		Cursor c = db.rawQuery("select count(*) from global_history", null);
		c.moveToNext();
		int count = c.getInt(0);
		c.close();

		// Runs only above the cap. The subquery skips the 1000 highest ids and limit -1 takes the
		// rest, so with 1005 rows the five lowest ids are deleted.
		if (count > GLOBAL_HISTORY) {
			db.beginTransaction();
			try {
				SQLiteStatement stmt =
						db.compileStatement(
								"delete from global_history where id in (select id from global_history order by id desc limit -1 offset ?)");
				stmt.bindLong(1, GLOBAL_HISTORY);
				stmt.executeInsert();
				stmt.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * グローバル履歴に追加します。
	 * @param title 表示用タイトル
	 * @param url 追加されるURL
	 */
	synchronized public void addHistory(String title, String url) {
		if (title == null)
			title = "";

		if (!url.equals(_lastHistory)) {
			SQLiteDatabase db = GalapaBrowser.db;
			db.beginTransaction();
			try {
				SimpleDateFormat dfm = new SimpleDateFormat("yyyyMMdd");
				// Today as a number, for example "yyyyMMdd" formatted as eight digits and parsed
				// to int.
				int date = Integer.parseInt(dfm.format(new Date()));

				SQLiteStatement stmt =
						db.compileStatement("insert into global_history(title,url,add_date) values(?,?,?)");
				stmt.bindString(1, title);
				stmt.bindString(2, url);
				stmt.bindLong(3, date);
				stmt.executeInsert();
				stmt.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				_lastHistory = url;
			}
		}
	}
}
