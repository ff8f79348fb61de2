/*
 * Slide-in tab bar listing the tabs held by the TabManager singleton, which the adapter, the click
 * handler and the close buttons all read and change directly. The rows are a header image, one row
 * per tab, a "new tab" row and a footer image, so list positions are one higher than tab indexes.
 * Picking a row, or closing the active tab, hands the chosen tab to the registered
 * OnSwapTabListener and then refreshes the adapter; picking a row also slides the bar shut.
 * showTab slides the view in from its right edge or out to it, and records progress in
 * _animeStatus, which returns to ANIME_STOPPED when each animation ends.
 */
package jp.zalleno.android.galapa.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.zalleno.android.galapa.R;
import jp.zalleno.android.galapa.Tab;
import jp.zalleno.android.galapa.Tab.TabListener;
import jp.zalleno.android.galapa.TabManager;

public class TabListView extends ListView {

    /** アニメーションを行うフラグ */
    public static final boolean ANIMATION = true;
    /** アニメーションを行わないフラグ */
    public static final boolean NO_ANIMATION = false;

    /** アニメーション無し */
    public static final int ANIME_STOPPED = 0x00;
    /** 表示中のアニメーション */
    public static final int ANIME_OPENING = 0x02;
    /** 非表示中のアニメーション */
    public static final int ANIME_CLOSING = 0x01;

    /** タブバーのアニメーション */
    private int _animeStatus;
    /**
     * スワップ操作があったときのイベントリスナ
     */
    private OnSwapTabListener _swapTabListener;

    /**
     * タブイベント等のリスナ
     */
    private TabListener _tabListener;

    /** このタブバーのアダプタ */
    private TabAdapter _tabAdapter;

    public TabListView(Context context) {
        super(context);
        init();
    }

    public TabListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // In the layout editor the bar gets no header, footer, adapter or click handling.
        if (!isInEditMode()) {
            // Starts the bar hidden. If the view begins visible, this runs the closing branch with
            // a zero-length animation, and its end handler sets GONE.
            showTab(false, NO_ANIMATION);

            ImageView iv0 = new ImageView(getContext());
            iv0.setImageDrawable(getResources().getDrawable(R.drawable.tabtop));
            // The header takes list position 0, so tab i is shown at position i + 1, and the click
            // handler subtracts one.
            addHeaderView(iv0);

            ImageView iv1 = new ImageView(getContext());
            iv1.setImageDrawable(getResources().getDrawable(R.drawable.tabbottom));
            addFooterView(iv1);

            _tabAdapter = new TabAdapter();
            setAdapter(_tabAdapter);

            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        /* do nothing */
                    } else {
                        TabManager tm = TabManager.getInstance();
                        Tab tab;
                        // With 3 tabs, positions 1 to 3 are the tabs and position 4 is the new-tab
                        // row. A new tab is registered with the manager before it is made active.
                        if (position == tm.size() + 1) {
                            // new tabの場合
                            tab = new Tab(getContext());
                            tab.setTabListener(_tabListener);
                            tm.registerTab(tab);
                        } else {
                            // Any other position is looked up as tab index position - 1; a null
                            // result does nothing.
                            tab = tm.getTab(position - 1);
                        }

                        if (tab != null) {
                            // Activation comes first, then a redraw so the highlight follows the
                            // new active tab, then toggleTab, which closes the bar because it is
                            // open while being tapped.
                            swapTab(tab);
                            _tabAdapter.notifyDataSetChanged();
                            toggleTab();
                        }
                    }
                }
            });
        }
    }

    /**
     * タブバーの現在のアニメーション状況を調べる
     * 
     * @return ANIME_STOPPED, ANIME_OPENING, ANIME_CLOSING
     */
    public int getAnimeStatus() {
        return _animeStatus;
    }

    /**
     * タブビューの表示状態を反転させる（アニメーションあり）
     */
    public void toggleTab() {
        // Decides from visibility alone, and visibility stays VISIBLE for the whole closing slide,
        // so a toggle during a close asks to close again rather than reopen.
        showTab(this.getVisibility() != VISIBLE, ANIMATION);
    }

    /**
     * このTabbarが開いているかを返す
     * 
     * @return 開いていればtrue、閉じていればfalse
     */
    public boolean isOpen() {
        // Also true during the closing animation, because GONE is set only when it ends.
        return getVisibility() == VISIBLE;
    }

    /**
     * タブバーの表示状態を設定する
     * 
     * @param isShow
     * @param isAnimation
     */
    public void showTab(boolean isShow, boolean isAnimation) {
        showTab(isShow, null, isAnimation);
    }

    /**
     * Opens with animation and refreshes this tab's thumbnail when the slide finishes. If the bar
     * is already visible nothing happens, and the thumbnail is not refreshed either.
     */
    public void showTab(Tab tab) {
        showTab(true, tab, true);
    }

    private void showTab(boolean isShow, final Tab updateTab, boolean isAnimation) {

        // The width at call time is the slide distance: opening moves from x = w to 0, closing
        // from 0 to w.
        int w = getWidth();
        // Even with duration 0 the animation is still started, so resetting the status (and, when
        // closing, hiding the view) is left to the end handler in both modes.
        int dur = isAnimation ? 300 : 0;

        if (isShow) {
            if (getVisibility() != VISIBLE) {
                // The status is set before the animation starts and is cleared only in
                // onAnimationEnd.
                _animeStatus = ANIME_OPENING;

                // The view must be visible before the animation starts, or the slide-in would not
                // be drawn.
                setVisibility(VISIBLE);

                TranslateAnimation trans = new TranslateAnimation(w, 0, 0, 0);
                trans.setInterpolator(new LinearInterpolator());
                trans.setDuration(dur);
                // Keeps the view at its end offset 0 after the slide.
                trans.setFillAfter(true);
                trans.setFillEnabled(true);

                // The end handler resets the status and, only with a tab to refresh, updates that
                // tab's thumbnail.
                trans.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        _animeStatus = ANIME_STOPPED;
                        if (updateTab != null) {
                            updateTab.updateThumbnail();
                        }
                    }
                });

                startAnimation(trans);

                TabManager tm = TabManager.getInstance();
                // Passes the manager's index of the active tab as the list position to select.
                this.setSelection(tm.tabPosition(tm.getActiveTab()));
            }
        } else {
            // If the bar is already hidden, no animation starts and the status is unchanged.
            if (getVisibility() == VISIBLE) {
                _animeStatus = ANIME_CLOSING;
                TranslateAnimation trans = new TranslateAnimation(0, w, 0, 0);
                trans.setInterpolator(new LinearInterpolator());
                trans.setDuration(dur);
                // No fill after the slide, so the view is not held at the off-screen offset; the
                // hiding itself comes from setVisibility(GONE) at the end.
                trans.setFillAfter(false);
                trans.setFillEnabled(false);
                trans.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        _animeStatus = ANIME_STOPPED;
                        // Visibility changes only here, after the slide, so the bar is seen
                        // sliding out.
                        setVisibility(GONE);
                    }
                });

                startAnimation(trans);
            }
        }
    }

    /**
     * タブのスワップを行う
     * 
     * @param tab
     */
    private void swapTab(Tab tab) {
        // Only notifies. Without a registered listener, picking or closing a tab changes no active
        // tab from this class.
        if (_swapTabListener != null) {
            _swapTabListener.onSwapTab(tab);
        }
    }

    /**
     * タブバーのデータを再読み込みする
     */
    public void reloadData() {
        // Call after the manager's tab list, or a tab's title, loading state or thumbnail,
        // changes; rows are rebuilt from the manager on redraw.
        _tabAdapter.notifyDataSetChanged();
    }

    private class TabAdapter extends BaseAdapter {

        private LayoutInflater _inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        public TabAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // For example, 2 tabs give 3 rows: indexes 0 and 1 for the tabs and 2 for the new-tab
            // row. Header and footer are not counted here.
            return TabManager.getInstance().size() + 1; /* +1は新しいタブの分 */
        }

        @Override
        public Object getItem(int position) {
            // The new-tab row has no Tab behind it.
            return position == TabManager.getInstance().size() ? null : TabManager.getInstance()
                    .getTab(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both kinds of row share one layout and are recycled. Each branch therefore sets the
            // close button's and the loading image's visibility again.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.tab_item, parent, false);
            }

            // The tab count read here decides which index is the new-tab row.
            final TabManager tabs = TabManager.getInstance();

            TextView tv = (TextView) convertView.findViewById(R.id.tabTextView);
            ImageView iv = (ImageView) convertView.findViewById(R.id.tabCloseButton);
            ImageView thumb = (ImageView) convertView.findViewById(R.id.tabImageView);
            ImageView loadingImage = (ImageView) convertView
                    .findViewById(R.id.tabLoadingImageView);

            if (position == tabs.size()) {
                tv.setText("新しいタブ");
                iv.setVisibility(View.GONE);
                tv.setBackgroundColor(Color.rgb(242, 242, 242));
                tv.setTextColor(Color.BLACK);
                thumb.setImageBitmap(null);

                loadingImage.setVisibility(View.GONE);
            } else {
                final Tab tab = tabs.getTab(position);
                // The active tab is highlighted in blue with white text; the others are light grey
                // with black text.
                if (tab.isActive()) {
                    tv.setBackgroundColor(Color.rgb(81, 130, 234));
                    tv.setTextColor(Color.WHITE);
                } else {
                    tv.setBackgroundColor(Color.rgb(242, 242, 242));
                    tv.setTextColor(Color.BLACK);
                }

                // While a tab is loading, a loading indicator and text take the place of its
                // thumbnail and title.
                if (tab.isLoading()) {
                    // 読み込み中スクリーン表示
                    thumb.setImageBitmap(null);
                    loadingImage.setVisibility(View.VISIBLE);
                    tv.setText("読み込み中…");
                } else {
                    // 読み込み後タイトル表示
                    thumb.setImageBitmap(tab.getThumbnailImage());
                    loadingImage.setVisibility(View.GONE);
                    tv.setText(tab.getTitle());
                }

                iv.setVisibility(View.VISIBLE);
                // The listener is replaced on every bind, so a recycled row closes the tab it now
                // shows, which is captured as final.
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pressedCloseTab(tab);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * タブがClose(x)ボタンが押されたときの処理
     * 
     * @param closeTab
     *            x ボタンで閉じようとしたタブ
     */
    private void pressedCloseTab(Tab closeTab) {
        TabManager tabs = TabManager.getInstance();

        Tab newTab = null;
        // Only closing the active tab picks a replacement; closing an inactive tab just removes
        // it.
        if (closeTab.isActive()) {
            // アクティブタブを閉じようとした場合は、新しいタブをアクティブにする or アクティブで開く

            if (tabs.size() == 1) {
                // 1個しかない場合は新しいアクティブタブを追加する
                newTab = new Tab(getContext());
                // This fresh tab is not registered yet. It is added only after the old tab has
                // been removed, at the end of this method.
                newTab.setTabListener(_tabListener);
            } else {
                // アクティブにするインデックスを決定する
                int tabPosition = tabs.tabPosition(closeTab);
                int newTabIndex;
                // With 3 tabs, closing index 2 activates index 1; closing index 0 or 1 activates
                // the next tab, index 1 or 2.
                if (tabPosition == tabs.size() - 1) {
                    // 最後の場合は一つ前のタブをアクティブにする
                    newTabIndex = tabPosition - 1;
                } else {
                    // それ以外では、後ろに続くタブをアクティブにする
                    newTabIndex = tabPosition + 1;
                }
                // The replacement is activated through swapTab while the closing tab is still in
                // the manager.
                newTab = tabs.getTab(newTabIndex);
            }

            // アクティブにする
            swapTab(newTab);
        }

        // タブを削除する
        tabs.removeTab(closeTab);

        // アダプタを通して更新を通知する
        _tabAdapter.notifyDataSetChanged();

        // Only the single-tab case reaches here with an empty manager and a new tab, so closing
        // the last active tab leaves one fresh tab in its place.
        if (tabs.size() == 0 && newTab != null) {
            // タブが0個の時はnewTabを登録して終わり
            tabs.registerTab(newTab);
        }
    }

    /**
     * スワップタブのリスナを登録する
     * 
     * @param listener
     */
    public void setOnSwapTabListener(OnSwapTabListener listener) {
        this._swapTabListener = listener;
    }

    /**
     * タブイベント系のリスナを登録する
     * 
     * @param listener
     */
    public void setTabListener(TabListener listener) {
        // This listener is attached to every Tab this view creates, whether from the new-tab row
        // or when the last tab is closed. Tabs created before this call keep the listener they
        // were given.
        this._tabListener = listener;
    }

    /**
     * タブのスワップを検知して通知するリスナ
     */
    public interface OnSwapTabListener {
        /**
         * Receives the tab to make active. It is called before the adapter refreshes and, when
         * closing, before the old tab is removed.
         */
        public void onSwapTab(Tab swapTab);
    }
}
