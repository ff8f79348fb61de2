/*
 * A ListView that shows Google search suggestions with result counts for a typed word. update()
 * starts a thread that fetches and parses the suggest XML, then posts the lists to the UI thread
 * through GalapaBrowser's handler. _wordRevision is bumped on every call, so only the newest
 * request's results are applied. GoogleAdapter copies _suggests and _queries into its own fields
 * in notifyDataSetChanged, so the list sees new data only when a change is announced.
 */
package jp.zalleno.android.galapa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import jp.zalleno.android.galapa.R;
import jp.zalleno.android.galapa.activity.GalapaBrowser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GoogleListView extends ListView {
	/**
	 * The URL-encoded word is appended here. The reply is read as XML with suggestion and
	 * num_queries tags.
	 */
	private static final String GOOGLE_SUGGEST_URL = "http://google.com/complete/search?hl=ja&output=toolbar&q=";

	/**
	 * Shared empty list meaning no suggestions.
	 */
	private static final List<String> NULL_LIST = new ArrayList<String>();

	private GoogleAdapter _googleAdapter;
	/**
	 * volatile so the fetch thread sees increments made on the UI thread.
	 */
	private volatile int _wordRevision;

	private List<String> _suggests = NULL_LIST;
	private List<String> _queries = NULL_LIST;

	public GoogleListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GoogleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GoogleListView(Context context) {
		super(context);
		init();
	}

	private void init() {
		_googleAdapter = new GoogleAdapter();
		setDivider(this.getResources().getDrawable(android.R.drawable.divider_horizontal_dark));
		setAdapter(_googleAdapter);
	}

	public void update(String word) {
		// A blank word still bumps the revision, so any fetch in flight is dropped before the list
		// is cleared.
		if (word == null || word.trim().equals("")) {
			_wordRevision++;
			_suggests = NULL_LIST;
			_queries = NULL_LIST;
			_googleAdapter.notifyDataSetChanged();
			return;
		}

		try {
			final String encoded = URLEncoder.encode(word, "UTF-8");
			// Revision of this request. update("a") gets 1 and update("ab") gets 2; when the "a"
			// results arrive, 1 != 2 and they are discarded.
			final int rev = ++_wordRevision;
			new Thread(new Runnable() {
				public void run() {
					try {
						XmlPullParser p = Xml.newPullParser();
						URL url = new URL(GOOGLE_SUGGEST_URL + encoded);
						URLConnection connection = url.openConnection();
						InputStream in = connection.getInputStream();
						final List<String> suggests = new ArrayList<String>(10);
						final List<String> queries = new ArrayList<String>(10);
						try {
							// Decoding as ISO-8859-1 maps each byte to one char, so the data
							// attribute can be turned back into its bytes and decoded as
							// Shift_JIS.
							p.setInput(in, "ISO-8859-1");
							while (true) {
								int e = p.next();
								if (e == XmlPullParser.END_DOCUMENT) {
									break;
								}
								String name = p.getName();
								if (e == XmlPullParser.START_TAG) {
									if ("suggestion".equals(name)) {
										suggests.add(new String(p.getAttributeValue(null, "data").getBytes("ISO-8859-1"), "Shift_JIS"));
									} else if ("num_queries".equals(name)) {
										long num = Long.parseLong(p.getAttributeValue(null, "int"));
										NumberFormat numberFormat = NumberFormat.getNumberInstance();
										// The count is formatted with the default locale's
										// grouping, e.g. 12345 as "12,345" where commas are used.
										queries.add(numberFormat.format(num));
									}
								}
							}
						} finally {
							// Closed in finally so the stream is released even when parsing
							// throws.
							in.close();
						}
						// Checked here to skip posting, and again on the UI thread, because update
						// may run again before the post executes.
						if (rev == _wordRevision) {
							GalapaBrowser.getHandler().post(new Runnable() {
								public void run() {
									if (rev == _wordRevision) {
										_suggests = suggests;
										_queries = queries;
										_googleAdapter.notifyDataSetChanged();
									}
								}
							});
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private class GoogleAdapter extends BaseAdapter {
		private List<String> suggests = NULL_LIST;
		private List<String> queries = NULL_LIST;
		private LayoutInflater _inflater;

		public GoogleAdapter() {
			super();
			_inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public synchronized void notifyDataSetChanged() {
			suggests = _suggests;
			queries = _queries;
			super.notifyDataSetChanged();
		}

		@Override
		public synchronized int getCount() {
			return suggests.size();
		}

		@Override
		public synchronized Object getItem(int position) {
			return suggests.get(position);
		}

		@Override
		public synchronized long getItemId(int position) {
			return position;
		}

		@Override
		public synchronized View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.google_item, parent, false);
			}
			TextView textView1 = (TextView)convertView.findViewById(R.id.googleItemText1);
			TextView textView2 = (TextView)convertView.findViewById(R.id.googleItemText2);
			// The two lists are filled by different tags, so their lengths can differ. A row
			// missing from either list is drawn blank.
			if (suggests.size() >= position + 1 && queries.size() >= position + 1) {
				textView1.setText(suggests.get(position));
				textView2.setText(queries.get(position) + "件");
			} else {
				textView1.setText(null);
				textView2.setText(null);
			}
			return convertView;
		}
	}
}
