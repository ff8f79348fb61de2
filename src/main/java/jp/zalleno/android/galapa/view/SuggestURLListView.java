/*
 * Shows URL suggestions from the browsing history as a list. update(word) replaces the shared
 * _suggests field with GlobalHistory's matches for the word and notifies the inner adapter. The
 * adapter reads that same field to count rows and to fill each row with title, URL and favicon. A
 * blank word or an empty match list is stored as null, so the adapter shows no rows.
 */
package jp.zalleno.android.galapa.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.zalleno.android.galapa.Bookmark;
import jp.zalleno.android.galapa.GlobalHistory;
import jp.zalleno.android.galapa.GlobalHistory.History;
import jp.zalleno.android.galapa.R;

/**
 * サジェストを表示させるListView
 */
public class SuggestURLListView extends ListView {

    private SuggestAdapter _suggestAdapter;
    /**
     * Holds the current matches, or null when there is nothing to show. update never leaves it as
     * an empty list, so readers only check for null.
     */
    private List<History> _suggests;

    public SuggestURLListView(Context context) {
        super(context);
        init();
    }

    public SuggestURLListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public SuggestURLListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from every constructor, so the adapter exists before update can notify it.
     */
    private void init() {
        _suggestAdapter = new SuggestAdapter();
        setAdapter(_suggestAdapter);
        setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_dark));
    }

    /**
     * サジェストを更新させる
     * 
     * @param word
     *            サジェストのベースとなる文字列
     */
    public void update(String word) {
        // A word of only whitespace counts as blank; for example, "  " clears the list instead of
        // searching.
        if (word == null || word.trim().equals("")) {
            _suggests = null;
        } else {
            _suggests = GlobalHistory.getInstance().search(word);
            if (_suggests.size() == 0)
                _suggests = null;
        }

        // Makes the list re-read _suggests through getCount and getView; without it the previous
        // rows would stay on screen.
        _suggestAdapter.notifyDataSetChanged();
    }

    /** サジェスト用アダプタ */
    private class SuggestAdapter extends BaseAdapter {

        private LayoutInflater _inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        public SuggestAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return _suggests == null ? 0 : _suggests.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the row's URL string, not the History entry.
            return _suggests == null ? null : _suggests.get(position).url;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Reuses a recycled row when the list offers one. Every branch below overwrites all
            // three child views, so nothing from the row's previous use stays visible.
            if (convertView == null) {
                view = _inflater.inflate(R.layout.suggest_item, parent, false);
            }

            TextView tv1 = (TextView) view.findViewById(R.id.suggestItemText);
            TextView tv2 = (TextView) view.findViewById(R.id.suggestItemText2);
            ImageView icon = (ImageView) view.findViewById(R.id.suggestItemIcon);

            if (_suggests == null) {
                // データなし
                tv1.setText(null);
                tv2.setText(null);
                icon.setImageDrawable(null);
            } else {
                // データあり
                History suggest = _suggests.get(position);

                tv1.setText(suggest.title);
                tv2.setText(suggest.url);
                // Shows the bookmark image when the URL has no readable favicon.
                Bitmap bitmap = Bookmark.loadFavicon(getContext(), suggest.url);
                if (bitmap != null) {
                    icon.setImageDrawable(new BitmapDrawable(bitmap));
                } else {
                    icon.setImageResource(R.drawable.bookmark);
                }
            }
            return view;
        }
    }
}
