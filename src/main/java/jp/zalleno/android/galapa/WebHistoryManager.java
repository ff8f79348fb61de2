/*
 * Keeps one tab's back/forward history as a list bounded by a capacity. The list is mirrored in
 * the history table, and the current and furthest positions are stored in history_position, both
 * keyed by the tab id. The constructor restores the list and positions from the database.
 * addHistory discards any forward entries, appends the new entry and evicts the oldest when full;
 * goBackHistory and goForwardHistory move the position. Each of these writes the position back
 * through syncPosition. Only the newest few entries keep their cached page content.
 */
package jp.zalleno.android.galapa;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import jp.zalleno.android.galapa.activity.GalapaBrowser;

public class WebHistoryManager {

	/**
	 * Tab id used as the key in both tables.
	 */
	private long _id;
	/**
	 * Index of the current entry, -1 while the history is empty. _maxPosition is the last index
	 * reachable by going forward.
	 */
	private int _position;
	private int _maxPosition;
	private int _capacity;
	List<WebHistoryData> _history;

	/**
	 * Number of newest entries allowed to keep cached page content.
	 */
	private final static int CACHE_LIMIT = 5;

	public WebHistoryManager(long id, int capacity) {
		_id = id;
		_capacity = capacity;
		_position = -1;
		_maxPosition = 0;
		_history = new ArrayList<WebHistoryData>(capacity);
		restore();
	}

	public synchronized void addHistory(WebHistoryData hist) {
		SQLiteDatabase db = GalapaBrowser.db;
		try {
			db.beginTransaction();
			// Forward entries exist only when the current position is behind the furthest one.
			if (0 <= _position && _position < _maxPosition) {
				// Each removal at _position + 1 shifts the next entry into that slot, so the loop
				// deletes _maxPosition - _position entries. For example, position 1 and max 3
				// removes indexes 2 and 3.
				for (int i = _position; i < _maxPosition; i++) {
					// discard forward history beyond the current position
					WebHistoryData oldHistory = _history.remove(_position + 1);
					oldHistory.clearCache();
				}
				// drop the discarded forward history rows from the database
				SQLiteStatement stmt = db
					.compileStatement("delete from history where id in (select id from history where tab=? order by id limit ? offset ?)");
				stmt.bindLong(1, _id);
				stmt.bindLong(2, _capacity);
				stmt.bindLong(3, _position + 1);
				stmt.executeInsert();
				stmt.close();
			}
			_history.add(hist);
			SQLiteStatement stmt = db.compileStatement("insert into history(tab,url,scroll) values(?,?,?)");
			stmt.bindLong(1, _id);
			stmt.bindString(2, hist.getURL());
			stmt.bindLong(3, hist.getScrollTop());
			// The new row id becomes the entry's id so that syncScrollTop can later update this
			// row.
			hist.setID((int) stmt.executeInsert());
			stmt.close();
			// Each add clears the entry that has just fallen out of the newest CACHE_LIMIT. For
			// example, with 6 entries index 0 is cleared and indexes 1 to 5 stay cached.
			if (_history.size() > CACHE_LIMIT) {
				_history.get(_history.size() - CACHE_LIMIT - 1).clearCache();
			}
			// Over capacity, the oldest entry is dropped from the list and the lowest-id row is
			// dropped from the table.
			if (_history.size() > _capacity) {
				WebHistoryData oldestHistory = _history.remove(0);
				oldestHistory.clearCache();
				stmt = db.compileStatement("delete from history where id in (select id from history where tab=? order by id limit 1)");
				stmt.bindLong(1, _id);
				stmt.execute();
				stmt.close();
			}
			// Once the list is full, the position already sits at the last index, capacity - 1,
			// which after eviction holds the new entry, so it stays put. For example, capacity 3
			// keeps position 2.
			if (_position < _capacity - 1) {
				_position++;
				_maxPosition = _position;
				syncPosition();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void clearCache() {
		for (WebHistoryData hist : _history) {
			hist.clearCache();
		}
	}

	/**
	 * Removes this tab's history rows and its position row after emptying the in-memory caches;
	 * the list itself is kept.
	 */
	public void delete() {
		clearCache();
		SQLiteDatabase db = GalapaBrowser.db;
		try {
			db.beginTransaction();
			SQLiteStatement stmt;
			stmt = db.compileStatement("delete from history where tab = ?");
			stmt.bindLong(1, _id);
			stmt.execute();
			stmt.close();
			stmt = db.compileStatement("delete from history_position where tab = ?");
			stmt.bindLong(1, _id);
			stmt.execute();
			stmt.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public boolean canGoBack() {
		return _position > 0;
	}

	public boolean canGoForward() {
		return _position >= 0 && _maxPosition > _position;
	}

	public WebHistoryData getCurrentHistory() {
		// Null while the position is -1, that is, before the first entry.
		return _position != -1 ? _history.get(_position) : null;
	}

	/**
	 * Each move is saved at once so that a reload resumes at the same entry.
	 */
	public synchronized WebHistoryData goBackHistory() {
		if (!canGoBack())
			return null;
		_position--;
		syncPosition();
		return _history.get(_position);
	}

	public synchronized WebHistoryData goForwardHistory() {
		if (!canGoForward())
			return null;
		_position++;
		syncPosition();
		return _history.get(_position);
	}

	public int count() {
		return _history.size();
	}

	/**
	 * Loads entries in id order, which matches the order addHistory appends them. With no stored
	 * position row, one is created from the defaults -1 and 0; otherwise the stored values replace
	 * those defaults.
	 */
	private void restore() {
		SQLiteDatabase db = GalapaBrowser.db;
		Cursor cursor;
		try {
			db.beginTransaction();
			cursor = db
				.rawQuery("select id,url,scroll from history where tab = ? order by id", new String[] { String.valueOf(_id) });
			while (cursor.moveToNext()) {
				WebHistoryData hist = new WebHistoryData(cursor.getString(1));
				hist.setID(cursor.getInt(0));
				hist.setScrollTop(cursor.getInt(2));
				_history.add(hist);
			}
			cursor.close();
			cursor = db
				.rawQuery("select position,max_position from history_position where tab=?", new String[] { String.valueOf(_id) });
			if (cursor.getCount() == 0) {
				SQLiteStatement stmt = db
					.compileStatement("insert into history_position(tab,position,max_position) values(?,?,?)");
				stmt.bindLong(1, _id);
				stmt.bindLong(2, _position);
				stmt.bindLong(3, _maxPosition);
				stmt.executeInsert();
				stmt.close();
			} else {
				cursor.moveToFirst();
				_position = cursor.getInt(0);
				_maxPosition = cursor.getInt(1);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Updates this tab's history_position row, which restore creates if it is absent.
	 */
	private void syncPosition() {
		SQLiteDatabase db = GalapaBrowser.db;
		try {
			db.beginTransaction();
			SQLiteStatement stmt = db
				.compileStatement("update history_position set position=?,max_position=? where tab=?");
			stmt.bindLong(1, _position);
			stmt.bindLong(2, _maxPosition);
			stmt.bindLong(3, _id);
			stmt.execute();
			db.setTransactionSuccessful();
			stmt.close();
		} finally {
			db.endTransaction();
		}
	}
}
