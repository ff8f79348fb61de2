/*
 * Holds one history entry: its URL, database row id and scroll position, plus an optional cached
 * copy of the page as raw bytes or text with its encoding and MIME type. Page bytes and text are
 * kept Deflate-compressed in memory. The setters compress and the getters decompress on each call,
 * so callers always see the uncompressed form. clearCache drops the cached page but keeps the URL,
 * id and scroll, and hasContent then returns false.
 */
package jp.zalleno.android.galapa;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import jp.zalleno.android.galapa.activity.GalapaBrowser;

public class WebHistoryData {

	private int _id;
	private String _url;
	private byte[] _data;
	private String _encoding;
	private String _mimeType;
	private int _scrollTop;
	private byte[] _text;

	public WebHistoryData(String url) {
		_url = url;
		// Scroll starts at -1 until setScrollTop sets it.
		_scrollTop = -1;
	}

	public void clearCache() {
		_data = null;
		_text = null;
		_encoding = null;
		_mimeType = null;
	}

	public boolean hasContent() {
		return _data != null || (_text != null);
	}

	/**
	 * Writes only the scroll value, to the history row whose id was given through setID.
	 */
	public void syncScrollTop() {
		SQLiteDatabase db = GalapaBrowser.db;
		db.beginTransaction();
		try {
			SQLiteStatement stmt = db.compileStatement("update history set scroll=? where id=?");
			stmt.bindLong(1, _scrollTop);
			stmt.bindLong(2, _id);
			stmt.executeInsert();
			db.setTransactionSuccessful();
			stmt.close();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String toString() {
		return "WebHistoryData [_url=" + _url + ", _encoding=" + _encoding + ", _mimeType="
			+ _mimeType + "]";
	}

	public String getURL() {
		return _url;
	}

	/**
	 * Decompresses afresh on every call. Returns null when no data is cached or the bytes cannot
	 * be inflated.
	 */
	public byte[] getData() {
		return inflat(_data);
	}

	public void setData(byte[] data) {
		_data = deflat(data);
	}

	public String getEncoding() {
		return _encoding;
	}

	public void setEncoding(String encoding) {
		_encoding = encoding;
	}

	public String getMimeType() {
		return _mimeType;
	}

	public int getID() {
		return _id;
	}

	public void setID(int id) {
		this._id = id;
	}

	public void setMimeType(String mimeType) {
		_mimeType = mimeType;
	}

	/**
	 * Text is stored as compressed UTF-8 bytes, so this returns null when no text is cached.
	 */
	public String getText() {
		String str = null;
		try {
			byte[] strData = inflat(_text);
			str = strData == null ? null : new String(strData, "UTF-8");
		} catch (UnsupportedEncodingException unused) {
		}
		return str;
	}

	/**
	 * Passing null clears the cached text.
	 */
	public void setText(String text) {
		if (text == null) {
			_text = null;
		} else {
			try {
				_text = deflat(text.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException unused) {
			}
		}
	}

	public int getScrollTop() {
		return _scrollTop;
	}

	public void setScrollTop(int scrollTop) {
		this._scrollTop = scrollTop;
	}

	/**
	 * Compresses at Deflater.BEST_SPEED, draining output 1024 bytes at a time until the deflater
	 * reports finished; null input gives null. The logged ratio is compressed size over original
	 * size, so 1000 bytes shrinking to 300 prints 30.0%.
	 */
	private static byte[] deflat(byte[] value) {
		byte[] deflated = null;
		if (value != null) {
			long begin = System.currentTimeMillis();
			Deflater compresser = new Deflater();
			compresser.setLevel(Deflater.BEST_SPEED);
			compresser.setInput(value);
			compresser.finish();
			ByteArrayOutputStream compos = new ByteArrayOutputStream(value.length);
			byte[] buf = new byte[1024];
			while (!compresser.finished()) {
				int count = compresser.deflate(buf);
				compos.write(buf, 0, count);
			}
			deflated = compos.toByteArray();
			System.out.println("deflat takes:" + (System.currentTimeMillis() - begin) + " ms"
				+ " compress:" + ((float) deflated.length / (float) value.length) * 100.0f
				+ "%");
		}
		return deflated;
	}

	/**
	 * Reverses deflat. Any exception while inflating, such as malformed input, is swallowed and
	 * null is returned.
	 */
	private static byte[] inflat(byte[] value) {
		byte[] inflated = null;
		if (value != null) {
			long begin = System.currentTimeMillis();
			Inflater decompresser = new Inflater();
			decompresser.setInput(value);
			try {
				ByteArrayOutputStream decompos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				while (!decompresser.finished()) {
					int count = decompresser.inflate(buf);
					decompos.write(buf, 0, count);
				}
				inflated = decompos.toByteArray();
				System.out.println("inflat takes:" + (System.currentTimeMillis() - begin) + " ms");
			} catch (Exception unused) {
			}
		}
		return inflated;
	}

}
