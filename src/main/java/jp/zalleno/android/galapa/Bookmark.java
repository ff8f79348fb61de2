/*
 * Keeps the browser's bookmarks as a tree of links and folders in the shared bookmark table, and
 * caches a 32x32 favicon per page URL in app-private files. Every item has a parent_id (null at
 * the root) and a sort_no that orders it among its siblings; add, edit and move keep new or moved
 * items at the end of their sibling list or shift siblings to open a slot. list returns one level,
 * getFolders builds the whole folder tree, and flattenItems turns such a tree into a depth-first
 * list. open must be called before any favicon file method, because those resolve files through
 * the stored context.
 */
package jp.zalleno.android.galapa;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import jp.zalleno.android.galapa.activity.GalapaBrowser;

/**
 * ブックマーク用クラス
 */
public class Bookmark {
	/**
	 * アイテム用基底クラス
	 */
	public static abstract class Item implements Serializable {
		/**
		 * for serializable
		 */
		private static final long serialVersionUID = 928994796105178327L;
		
		/**
		 * Row id; equals compares only this value.
		 */
		public int id;
		public String title;
		/**
		 * Position among siblings with the same parent_id; lower values come first.
		 */
		public int sortNo;
		/**
		 * Null means the item sits at the root level.
		 */
		public Folder parentFolder;
		
		/**
		 * Two distinct objects are equal when both are Items with the same id, even if one is a
		 * Link and the other a Folder.
		 */
		@Override
		public boolean equals(Object obj) {
			return super.equals(obj) || ((obj instanceof Item) && (id == ((Item) obj).id));
		}
	}
	
	/**
	 * ブックマークアイテム
	 */
	public static class Link extends Item {
		/**
		 * for serializable
		 */
		private static final long serialVersionUID = -9205588801790564174L;
		
		/**
		 * Stored in the url column; folders store null there.
		 */
		public String url;
	}
	
	/**
	 * ブックマークフォルダ
	 */
	public static class Folder extends Item {
		/**
		 * for serializable
		 */
		private static final long serialVersionUID = -40121794912044221L;
		
		/**
		 * Only filled by getFolders; list gives every folder an empty list.
		 */
		public List<Item> items;
	}
	
	/**
	 * Values written to the type column and used to choose Link or Folder when reading rows.
	 */
	private static final int TYPE_LINK = 1;
	private static final int TYPE_FOLDER = 2;
	
	private static Bookmark __instance = null;
	private Context _context;
	/**
	 * Called from fetchFavicon, which runs on a background thread when started by createFavicon.
	 */
	private FaviconUpdateListener _listener;
	
	private Bookmark() {
	}
	
	/**
	 * インスタンスの取得
	 * 
	 * @return ブックマークのインスタンス
	 */
	public static Bookmark getInstance() {
		// Builds the single shared instance on first use; release clears it so the next call makes
		// a fresh one.
		if (__instance == null)
			__instance = new Bookmark();
		return __instance;
	}
	
	/**
	 * open
	 * 
	 * @param context
	 */
	public void open(Context context) {
		_context = context;
	}
	
	/**
	 * ファビコン更新通知
	 */
	public interface FaviconUpdateListener {
		public void onFaviconUpdate(String url);
	}
	
	/**
	 * ファビコン更新リスナーのセット
	 * 
	 * @param listener
	 */
	public void setFaviconUpdateListener(FaviconUpdateListener listener) {
		_listener = listener;
	}
	
	/**
	 * ブックマークの追加
	 * 
	 * @param item
	 */
	public void add(Item item) {
		SQLiteDatabase db = GalapaBrowser.db;
		db.beginTransaction();
		try {
			// The parent id is an int, so it is written straight into the SQL text.
			String wherePar = item.parentFolder == null ? " where parent_id is null" : " where parent_id =" + item.parentFolder.id;
			// max() is an aggregate, so it returns one row; the new item goes after the last
			// sibling, e.g. siblings with sort_no 1, 2, 5 give 6.
			Cursor c = db.rawQuery("select max(sort_no) from bookmark" + wherePar, null);
			int newSortNo = 0;
			if (c.moveToFirst()) {
				newSortNo = c.getInt(0) + 1;
			}
			c.close();
			
			SQLiteStatement stmt = db.compileStatement("insert into bookmark(sort_no,type,parent_id,title,url) values(?,?,?,?,?)");
			stmt.bindLong(1, newSortNo);
			stmt.bindLong(2, (item instanceof Link) ? TYPE_LINK : TYPE_FOLDER);
			if (item.parentFolder != null) {
				stmt.bindLong(3, item.parentFolder.id);
			} else {
				stmt.bindNull(3);
			}
			stmt.bindString(4, item.title);
			if (item instanceof Link) {
				stmt.bindString(5, ((Link) item).url);
			} else {
				stmt.bindNull(5);
			}
			
			stmt.executeInsert();
			stmt.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * ブックマークの編集
	 * 
	 * @param item 編集対象
	 * @param orgParentFolder 移動前フォルダ
	 */
	public void edit(Item item, Folder orgParentFolder) {
		SQLiteDatabase db = GalapaBrowser.db;
		db.beginTransaction();
		try {
			int newSortNo = item.sortNo;
			
			// 別フォルダに移動した場合、sort_noの最大値に登録
			if (((item.parentFolder == null) && (orgParentFolder != null)) || ((item.parentFolder != null) && ((orgParentFolder == null) || !item.parentFolder.equals(orgParentFolder)))) {
				String wherePar = item.parentFolder == null ? " where parent_id is null" : " where parent_id =" + item.parentFolder.id;
				Cursor c = db.rawQuery("select max(sort_no) from bookmark" + wherePar, null);
				if (c.moveToFirst()) {
					newSortNo = c.getInt(0) + 1;
				} else {
					newSortNo = 0;
				}
				c.close();
			}
			
			SQLiteStatement stmt = db.compileStatement("update bookmark set parent_id=?,title=?,url=?,sort_no=? where id=?");
			if (item.parentFolder != null) {
				stmt.bindLong(1, item.parentFolder.id);
			} else {
				stmt.bindNull(1);
			}
			stmt.bindString(2, item.title);
			if (item instanceof Link) {
				stmt.bindString(3, ((Link) item).url);
			} else {
				stmt.bindNull(3);
			}
			stmt.bindLong(4, newSortNo);
			stmt.bindLong(5, item.id);
			
			stmt.executeInsert();
			stmt.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * アイテムの移動
	 * 
	 * @param item
	 * @param to
	 */
	public void move(Item item, int to) {
		SQLiteDatabase db = GalapaBrowser.db;
		db.beginTransaction();
		try {
			String wherePar = item.parentFolder == null ? " where parent_id is null" : " where parent_id =" + item.parentFolder.id;
			
			int toSortNo;
			// to is a zero-based position among the siblings ordered by sort_no; the query returns
			// the sort_no currently at that position.
			Cursor c = db.rawQuery("select sort_no from bookmark" + wherePar + " order by sort_no limit 1 offset ?", new String[] { String.valueOf(to) });
			if (c.moveToFirst()) {
				toSortNo = c.getInt(0);
				c.close();
				// Opens a slot by pushing that sibling and all later ones up by one. Example: A,
				// B, C at 1, 2, 3 and C moved to position 0 gives toSortNo 1, the shift gives 2,
				// 3, 4, and the final update sets C to 1, so the order becomes C, A, B.
				SQLiteStatement stmt = db.compileStatement("update bookmark set sort_no=sort_no+1 " + wherePar + " and sort_no>=?");
				stmt.bindLong(1, toSortNo);
				stmt.executeInsert();
				stmt.close();
			} else {
				c.close();
				// Position past the end: the item goes after the last sibling, or gets 1 when
				// there are no siblings.
				c = db.rawQuery("select max(sort_no) from bookmark" + wherePar, null);
				c.moveToFirst();
				if (c.isNull(0)) {
					toSortNo = 1;
				} else {
					toSortNo = c.getInt(0) + 1;
				}
				c.close();
			}
			
			SQLiteStatement stmt = db.compileStatement("update bookmark set sort_no=? where id=?");
			stmt.bindLong(1, toSortNo);
			stmt.bindLong(2, item.id);
			stmt.executeInsert();
			stmt.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * ブックマークの削除
	 * 
	 * @param item 削除対象
	 */
	public void remove(Item item) {
		SQLiteDatabase db = GalapaBrowser.db;
		db.beginTransaction();
		try {
			SQLiteStatement stmt;
			// For a folder, walks its subtree with a stack, collecting the ids of every descendant
			// so that the whole subtree is deleted in one statement.
			if (item instanceof Folder) {
				List<Integer> deleteIDs = new ArrayList<Integer>();
				deleteIDs.add(item.id);
				Stack<Integer> folders = new Stack<Integer>();
				folders.push(item.id);
				while (folders.size() > 0) {
					int folderID = folders.pop();
					Cursor c = db.rawQuery("select id,type from bookmark where parent_id=? ", new String[] { String.valueOf(folderID) });
					while (c.moveToNext()) {
						int id = c.getInt(0);
						if (c.getInt(1) == TYPE_FOLDER) {
							folders.push(id);
						}
						deleteIDs.add(id);
					}
					c.close();
				}
				StringBuilder ids = new StringBuilder();
				for (Integer integer : deleteIDs) {
					ids.append(integer).append(',');
				}
				// Drops the trailing comma; the list always holds at least the folder's own id, so
				// it is never empty here.
				ids.deleteCharAt(ids.length() - 1);
				
				String delete = "delete from bookmark where id in (" + ids.toString() + ")";
				stmt = db.compileStatement(delete);
			} else {
				stmt = db.compileStatement("delete from bookmark where id = ?");
				stmt.bindLong(1, item.id);
			}
			
			stmt.executeInsert();
			stmt.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * ブックマークの取得
	 * 
	 * @param parentFolder 親フォルダ
	 * @return アイテム一覧
	 */
	public Item[] list(Folder parentFolder) {
		SQLiteDatabase db = GalapaBrowser.db;
		String wherePar = parentFolder == null ? " where parent_id is null" : " where parent_id =" + parentFolder.id;
		// Reads one level only; child folders are not descended into.
		Cursor cursor = db.rawQuery("select id,type,title,url,sort_no from bookmark " + wherePar + " order by sort_no asc", null);
		int n = cursor.getCount();
		Item[] result;
		if (n == 0) {
			result = new Item[0];
			cursor.close();
		} else {
			result = new Item[n];
			int i = 0;
			Item item;
			while (cursor.moveToNext()) {
				if (cursor.getInt(1) == TYPE_LINK) {
					Link link = new Link();
					link.url = cursor.getString(3);
					item = link;
				} else {
					Folder f = new Folder();
					f.items = new ArrayList<Item>(0);
					item = f;
				}
				item.id = cursor.getInt(0);
				item.title = cursor.getString(2);
				item.sortNo = cursor.getInt(4);
				// Every returned item shares the passed folder object as parent, or null at the
				// root.
				item.parentFolder = parentFolder;
				result[i++] = item;
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * フォルダリストの取得
	 * 
	 * @return フォルダリスト
	 */
	public Folder[] getFolders() {
		SQLiteDatabase db = GalapaBrowser.db;
		// Loads every folder row at once, ordered by sort_no, so children are added to each parent
		// in sort order.
		Cursor cursor = db.rawQuery("select id,parent_id,title,sort_no from bookmark where type=? order by sort_no asc", new String[] { String.valueOf(TYPE_FOLDER) });
		try {
			Folder[] folders;
			int n = cursor.getCount();
			if (n == 0) {
				folders = new Folder[0];
			} else {
				// First pass: creates every Folder keyed by id and counts the root folders to size
				// the result array.
				Map<Integer, Folder> map = new LinkedHashMap<Integer, Folder>(n);
				int nRoot = 0;
				while (cursor.moveToNext()) {
					Folder item = new Folder();
					item.id = cursor.getInt(0);
					item.title = cursor.getString(2);
					item.sortNo = cursor.getInt(3);
					item.items = new ArrayList<Item>(0);
					map.put(item.id, item);
					if (cursor.isNull(1)) {
						nRoot++;
					}
				}
				
				// Second pass over the same rows: links each folder to its parent from the map,
				// which needs each parent_id to refer to another folder row.
				cursor.moveToFirst();
				
				int i = 0;
				folders = new Folder[nRoot];
				do {
					Folder item = map.get(cursor.getInt(0));
					if (!cursor.isNull(1)) {
						item.parentFolder = map.get(cursor.getInt(1));
						item.parentFolder.items.add(item);
					} else {
						folders[i++] = item;
					}// end if
				}
				while (cursor.moveToNext());
			}
			
			// Only root folders are returned; deeper folders are reached through their items
			// lists.
			return folders;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Depth-first pre-order: each folder is followed at once by all its descendants, so the list
	 * depends on the items lists being filled, as getFolders does.
	 */
	public static List<Item> flattenItems(Item[] orgItems) {
		List<Item> result = new ArrayList<Item>();
		for (int i = 0; i < orgItems.length; i++) {
			Item item = orgItems[i];
			result.add(item);
			if (item instanceof Folder) {
				expandFolder((Folder) item, result);
			}
		}
		return result;
	}
	
	private static void expandFolder(Folder orgFolder, List<Item> result) {
		for (Item item : orgFolder.items) {
			result.add(item);
			if (item instanceof Folder) {
				expandFolder((Folder) item, result);
			}
		}
	}
	
	/**
	 * URLがブックマーク済みかどうか
	 * 
	 * @param url
	 * @return 登録済みならtrue
	 */
	public boolean hasBookmark(String url) {
		boolean result;
		
		SQLiteDatabase db = GalapaBrowser.db;
		// Counts exact matches of the url column; folders hold null there and never match.
		Cursor cursor = db.rawQuery("select count(*) from bookmark where url=?", new String[] { url });
		try {
			cursor.moveToFirst();
			result = cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * favicon.icoが無いか古い場合、別スレッドで取得する
	 * 
	 * @param url
	 */
	public void createFavicon(String url) {
		if (url == null)
			return;
		
		Uri uri = Uri.parse(url);
		if ((uri == null) || (uri.getScheme() == null) || (uri.getHost() == null) || (uri.getPath() == null))
			return;
		
		File icoFile = faviconPathOfURL(url);
		// Fetches when there is no icon file or it is at least one day old (86,400,000 ms); the
		// fetch runs on a new thread so the caller is not blocked by network access.
		if (!(icoFile.exists() && ((icoFile.lastModified() + (24L * 60L * 60L * 1000L)) > System.currentTimeMillis()))) {
			new Thread() {
				@Override
				public void run() {
					fetchFavicon(url);
				}
			}.start();
		}
	}
	
	/**
	 * URLのハッシュ値からファビコンのファイル名を生成
	 * 
	 * @param url
	 * @return ファイル名
	 */
	public static String faviconNameOfURL(String url) {
		// Distinct URLs with equal hash codes share one icon file.
		int hash = url.hashCode();
		String hashStr;
		if (hash < 0) {
			// The minus sign is kept after the prefix, e.g. hash -123 gives "x-123.ico" and hash
			// 456 gives "456.ico".
			hashStr = "x" + hash + ".ico";
		} else {
			hashStr = url.hashCode() + ".ico";
		}
		return hashStr;
	}
	
	public File faviconPathOfURL(String url) {
		// Needs open to have set the context first.
		return _context.getFileStreamPath(faviconNameOfURL(url));
	}
	
	/**
	 * The saved favicon of url, or null when there is none or it cannot be opened or decoded.
	 */
	public static Bitmap loadFavicon(Context context, String url) {
		if (!context.getFileStreamPath(faviconNameOfURL(url)).exists()) {
			return null;
		}
		try {
			InputStream is = context.openFileInput(faviconNameOfURL(url));
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * パスを上位へ遡りながらfavicon.icoを探し、32x32のPNGとして保存する
	 */
	public void fetchFavicon(String urlStr) {
		Uri uri = Uri.parse(urlStr);
		List<String> pathSegments = uri.getPathSegments();
		int checkIndex = pathSegments.size();
		if (checkIndex > 0) {
			if (!urlStr.endsWith("/")) {
				checkIndex--;
			}
		}
		while (checkIndex >= 0) {
			StringBuilder faviconurl = new StringBuilder();
			faviconurl.append(uri.getScheme());
			faviconurl.append("://");
			faviconurl.append(uri.getHost());
			if (uri.getPort() != -1) {
				faviconurl.append(':').append(uri.getPort());
			}
			faviconurl.append('/');
			for (int i = 0; i < checkIndex; i++) {
				faviconurl.append(pathSegments.get(i)).append('/');
			}
			faviconurl.append("favicon.ico");
			
			Bitmap bitmap = null;
			Bitmap scaledbitmap_tmp = null;
			
			HttpURLConnection conn = null;
			try {
				URL url = new URL(faviconurl.toString());
				conn = (HttpURLConnection) url.openConnection();
				// A 302 response is accepted too; its body is handed to the decoder.
				if ((conn.getResponseCode() == HttpURLConnection.HTTP_OK) || (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)) {
					InputStream is = new BufferedInputStream(conn.getInputStream());
					bitmap = BitmapFactory.decodeStream(is);
					if (bitmap != null) {
						// Draws the decoded icon stretched onto a new 32x32 ARGB bitmap, whatever
						// its original size.
						scaledbitmap_tmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(scaledbitmap_tmp);
						BitmapDrawable drawable = new BitmapDrawable(bitmap);
						drawable.setBounds(0, 0, 32, 32);
						drawable.draw(canvas);
						
						// Saved under the name derived from the page URL, not the favicon URL, so
						// loadFavicon and createFavicon find it by the page.
						OutputStream os = _context.openFileOutput(faviconNameOfURL(urlStr), Context.MODE_PRIVATE);
						scaledbitmap_tmp.compress(Bitmap.CompressFormat.PNG, 100, os);
						os.close();
						
						if (_listener != null) {
							_listener.onFaviconUpdate(urlStr);
						}
						
						// Leaving the loop on the first icon found; the finally block still frees
						// the connection and both bitmaps.
						return;
					} else {
						checkIndex--;
					}
				} else {
					checkIndex--;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// A failed attempt moves one directory up instead of ending the search.
				checkIndex--;
			} catch (IOException e) {
				e.printStackTrace();
				checkIndex--;
			} finally {
				// Runs on every attempt, including the successful one, so neither bitmap nor
				// connection outlives its loop pass.
				if (conn != null)
					conn.disconnect();
				if (bitmap != null)
					bitmap.recycle();
				if (scaledbitmap_tmp != null)
					scaledbitmap_tmp.recycle();
			}
		}
	}
	
	public void release() {
		// Only drops the shared reference; the next getInstance returns an instance with no
		// context or listener until open and setFaviconUpdateListener are called again.
		__instance = null;
	}
}
