/*
 * Shows the global browsing history as a list grouped by day, and hands a chosen URL back to the
 * caller. onCreate copies the entries from GlobalHistory into _histories and inserts a header row
 * with no url each time addDate changes. HistoryAdapter draws rows with a null url as date headers
 * and the others as title-and-favicon items. Tapping an item returns RESULT_OK with the extra
 * "url" and finishes. The button, after a confirmation dialog, deletes all history and empties the
 * list.
 */
package jp.zalleno.android.galapa.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.zalleno.android.galapa.Bookmark;
import jp.zalleno.android.galapa.GlobalHistory;
import jp.zalleno.android.galapa.R;

public class HistoryActivity extends Activity {
	/**
	 * Rows in display order. A date header is a History with only addDate set and a null url,
	 * placed before the first entry of each run of equal dates.
	 */
	List<GlobalHistory.History> _histories;
	/**
	 * Row count that getCount reports. It equals _histories.size() after onCreate and is reset to
	 * 0 together with the list on delete.
	 */
	int _allRows;
	List<Integer> _historyDates;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark);
		TextView titleView = (TextView)findViewById(R.id.bookmarkTitle);
		titleView.setText(R.string.history);

		GlobalHistory gh = GlobalHistory.getInstance();
		List<GlobalHistory.History> allHistories = gh.getHistories();
		_histories = new ArrayList<GlobalHistory.History>(allHistories.size());
		// Starting at 0 gives the first entry a header unless its addDate is 0. A header is added
		// only when the date differs from the previous entry, so addDates A, A, B give header A,
		// entry, entry, header B, entry: five rows.
		int currentDate = 0;
		for (GlobalHistory.History his : allHistories) {
			int date = his.addDate;
			if (currentDate != date) {
				currentDate = date;
				// 日付を挟み込む
				GlobalHistory.History dh = new GlobalHistory.History();
				dh.addDate = date;
				_histories.add(dh);
			}
			_histories.add(his);
		}
		_allRows = _histories.size();

		final HistoryAdapter adapter = new HistoryAdapter();
		ListView listView = (ListView)findViewById(R.id.bookmarkListView);
		listView.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_dark));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows have a null url, so tapping one does nothing.
				if (position < _allRows) {
					GlobalHistory.History history = _histories.get(position);
					if (history.url != null) {
						Intent intent = new Intent();
						intent.putExtra("url", history.url);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			}
		});

		Button button = (Button)findViewById(R.id.bookmarkDoneButton);
		// The layout's done button is reused as the clear-all button.
		button.setText("消去");
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(HistoryActivity.this);
				alertBuilder.setMessage(R.string.history_delete_message);
				alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The stored history is deleted first, then the local rows. _allRows is
						// zeroed before notifyDataSetChanged, so getCount already returns 0 when
						// the list redraws.
						GlobalHistory.getInstance().deleteAllHistory();
						_histories.clear();
						_allRows = 0;
						adapter.notifyDataSetChanged();
						dialog.dismiss();
					}});
				alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
				alertBuilder.show();
			}});
	}

	/**
	 * Reads the activity's _histories and _allRows directly. getItem returns null, so the click
	 * listener looks rows up by position in _histories instead.
	 */
	private class HistoryAdapter extends BaseAdapter {
		private LayoutInflater _inflater;

		public HistoryAdapter() {
			_inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return _allRows;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GlobalHistory.History item = _histories.get(position);
			// A recycled view is reused only if its tag names the layout for this row kind;
			// otherwise a fresh one is inflated.
			if (item.url == null) {
				// 日付
				convertView = (convertView != null && convertView.getTag().equals("history_date"))
					? convertView : _inflater.inflate(R.layout.history_date, parent, false);
				TextView textView = (TextView)convertView.findViewById(R.id.historyDate);
				// addDate is shown as digits split 4/2/2. Inserting at 6 before 4 keeps the second
				// position unshifted: 12345678 becomes "1234/56/78". Fewer than six digits would
				// make insert throw.
				StringBuilder sb = new StringBuilder(String.valueOf(item.addDate));
				sb.insert(6, '/').insert(4, '/');
				textView.setText(sb.toString());
			} else {
				// ブックマーク
				convertView = (convertView != null && convertView.getTag().equals("bookmark_item"))
					? convertView : _inflater.inflate(R.layout.bookmark_item, parent, false);
				TextView itemText = (TextView)convertView.findViewById(R.id.bookmarkItemText);
				itemText.setText(item.title);
				ImageView iconView = (ImageView)convertView.findViewById(R.id.bookmarkItemIcon);
				// The default icon is used when there is no favicon or it can't be read.
				Bitmap bitmap = Bookmark.loadFavicon(HistoryActivity.this, item.url);
				if (bitmap != null) {
					iconView.setImageDrawable(new BitmapDrawable(bitmap));
				} else {
					iconView.setImageResource(R.drawable.bookmark);
				}
			}
			return convertView;
		}
	}
}
