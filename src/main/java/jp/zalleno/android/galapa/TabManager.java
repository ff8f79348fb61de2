/*
 * Keeps the browser's open tabs as a single process-wide instance whose list mirrors the tab table
 * in the shared database GalapaBrowser.db. create builds the instance once from the stored rows,
 * later calls return it unchanged, and release forgets it so the next create reloads from the
 * database. registerTab and removeTab write rows as tabs come and go, and sync copies every tab's
 * active flag and title back to the table. Lookups search the in-memory list in order.
 */
package jp.zalleno.android.galapa;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import jp.zalleno.android.galapa.activity.GalapaBrowser;

public class TabManager {

	private List<Tab> _tabs;
	private Tab _activeTab;

	private static TabManager __instance;

	/**
	 * The context and listener are used only when no instance exists yet; later calls ignore them.
	 */
	public static TabManager create(Context context, Tab.TabListener listener) {
		if (__instance == null) {
			__instance = new TabManager(context, listener);
		}
		return __instance;
	}

	/**
	 * Returns null before create and after release.
	 */
	public static TabManager getInstance() {
		return __instance;
	}

	/**
	 * Loads tabs in ascending id order. When several rows have is_active = 1 the last one wins,
	 * and with no such row the active tab stays null. An empty table leaves an empty list with
	 * room for 10.
	 */
	private TabManager(Context context, Tab.TabListener listener) {
		SQLiteDatabase db = GalapaBrowser.db;
		String sqlp = "select id,is_active,title from tab order by id asc";
		Cursor cursor = db.rawQuery(sqlp, new String[0]);
		int size = cursor.getCount();
		Tab tab;
		_tabs = new ArrayList<Tab>(size == 0 ? 10 : size);
		if (size == 0) {
			cursor.close();
			return;
		}
		while (cursor.moveToNext()) {
			tab = new Tab(context, cursor.getLong(0));
			tab.setTabListener(listener);
			tab.setTitle(cursor.getString(2));
			if (cursor.getInt(1) == 1) {
				_activeTab = tab;
			}
			_tabs.add(tab);
		}
		cursor.close();
	}

	public Tab getActiveTab() {
		return _activeTab;
	}

	public void setActiveTab(Tab tab) {
		_activeTab = tab;
	}

	public int tabPosition(Tab tab) {
		return _tabs.indexOf(tab);
	}

	/**
	 * A position at or past the end gives null instead of an exception.
	 */
	public Tab getTab(int position) {
		return position >= _tabs.size() ? null : _tabs.get(position);
	}

	public int size() {
		return _tabs.size();
	}

	/**
	 * All updates share one transaction, so a failure part-way rolls the whole sync back. A null
	 * title is stored as an empty string.
	 */
	public void sync() {
		SQLiteDatabase db = GalapaBrowser.db;
		db.beginTransaction();
		try {
			SQLiteStatement stmt;
			for (Tab tab : _tabs) {
				stmt = db.compileStatement("update tab set is_active=?,title=? where id=?");
				stmt.bindLong(1, tab.isActive() ? 1 : 0);
				stmt.bindString(2, tab.getTitle() == null ? "" : tab.getTitle());
				stmt.bindLong(3, tab.getID());
				stmt.executeInsert();
				stmt.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * A tab already in the list, by equals, is skipped. The row is inserted before the list
	 * changes, so a failed insert leaves both the table and the list untouched.
	 */
	public void registerTab(Tab tab) {
		if (!_tabs.contains(tab)) {
			SQLiteDatabase db = GalapaBrowser.db;
			db.beginTransaction();
			try {
				SQLiteStatement stmt = db.compileStatement("insert into tab(id,is_active,title) values(?,?,?)");
				stmt.bindLong(1, tab.getID());
				stmt.bindLong(2, tab.isActive() ? 1 : 0);
				stmt.bindString(3, tab.getTitle() == null ? "" : tab.getTitle());
				stmt.executeInsert();
				stmt.close();
				_tabs.add(tab);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Deletes the row, drops the tab from the list and calls its delete, all before the
	 * transaction is marked successful.
	 */
	public void removeTab(Tab tab) {
		SQLiteDatabase db = GalapaBrowser.db;
		db.beginTransaction();
		try {
			SQLiteStatement stmt = db.compileStatement("delete from tab where id=?");
			stmt.bindLong(1, tab.getID());
			stmt.executeInsert();
			stmt.close();
			_tabs.remove(tab);
			tab.delete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the first tab whose WebView equals the given one, or null.
	 */
	public Tab tabForWebView(WebView webview) {
		Tab tab = null;
		for (Tab _tab : _tabs) {
			if (_tab.getWebView().equals(webview)) {
				tab = _tab;
				break;
			}
		}
		return tab;
	}

	public Tab tabForHttpClient(GalapaHttpClient httpClient) {
		Tab tab = null;
		for (Tab _tab : _tabs) {
			if (_tab.getHttpClient().equals(httpClient)) {
				tab = _tab;
				break;
			}
		}
		return tab;
	}

	public void clearHistoryCache() {
		for (Tab tab : _tabs) {
			tab.getHistoryManager().clearCache();
		}
	}

	/**
	 * Picks the tab with the smallest last-update value, keeping the earlier one on a tie, and
	 * frees its WebView unless it is the active tab. For example, times 50, 20, 20 pick the second
	 * tab.
	 */
	public synchronized void releaseOldestWebView() {
		Tab aged = null;
		for (Tab tab : _tabs) {
			if (aged == null || tab.getLastUpdate() < aged.getLastUpdate()) {
				aged = tab;
			}
		}
		if (aged != null && aged != _activeTab) {
			aged.releaseWebView();
		}
	}

	/**
	 * Only forgets the instance; the tabs and database rows are left as they are.
	 */
	public void release() {
		__instance = null;
	}

}
