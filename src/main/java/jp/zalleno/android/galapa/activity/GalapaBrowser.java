/*
 * Runs a tabbed browser screen in which pages are fetched by a GalapaHttpClient attached to the
 * active Tab, and the tab reports back through Tab.TabListener callbacks that switch the toolbar
 * between its loading and finished states. loadWeb is the common entry point for URLs typed in the
 * address field, picked from the suggestion, Google or bookmark lists, read by QR, passed in by an
 * external VIEW intent, or sent from page script through WebViewCallback. Callbacks that may
 * arrive off the UI thread post their view work to the static handler. The static db field marks a
 * live instance, so a second instance finishes in onCreate, and onDestroy of the live one closes
 * db and ends the process.
 */
package jp.zalleno.android.galapa.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import jp.zalleno.android.galapa.AuthHandler;
import jp.zalleno.android.galapa.Bookmark;
import jp.zalleno.android.galapa.GalapaHttpClient;
import jp.zalleno.android.galapa.GalapaSQLiteOpenHelper;
import jp.zalleno.android.galapa.HttpListener;
import jp.zalleno.android.galapa.R;
import jp.zalleno.android.galapa.RequestDecorator;
import jp.zalleno.android.galapa.Tab;
import jp.zalleno.android.galapa.TabManager;
import jp.zalleno.android.galapa.WebHistoryData;
import jp.zalleno.android.galapa.view.BookmarkEditDialog;
import jp.zalleno.android.galapa.view.FolderEditDialog;
import jp.zalleno.android.galapa.view.GoogleListView;
import jp.zalleno.android.galapa.view.SuggestURLListView;
import jp.zalleno.android.galapa.view.TabListView;
import jp.maru.android.adynamic.AD;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;

/**
 * 小さなタブブラウザ
 */
public class GalapaBrowser
	extends Activity
	implements Bookmark.FaviconUpdateListener, Tab.TabListener, TabListView.OnSwapTabListener
{
	/**
	 * Search queries are encoded as Shift_JIS before being appended, matching the ie parameter;
	 * both the Enter key handler and the Google suggestion list build their URLs this way.
	 */
	private static final String GOOGLE_SEARCH_URL   = "http://www.google.co.jp/search?hl=ja&ie=Shift_JIS&q=";
	private static final String ADPROVIDER_URL      = "http://ads.example/galapa_android.txt";
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them.
	 */
	private static final int    INTENT_CONFIGURE    = 100;
	private static final int    INTENT_BOOKMARK     = 101;
	private static final int    INTENT_QR           = 102;
	/**
	 * Name of the private file in which updateForVersion keeps the last seen versionName as text.
	 */
	private static final String VERSION_FILE        = "version";
	/**
	 * Created when the class is initialised, so it posts to the looper of that thread; every
	 * callback below that may come from another thread routes its view changes through it.
	 */
	private static final Handler _handler           = new Handler();

	/**
	 * Non-null while an instance owns the database; onCreate uses it to detect a second instance
	 * and finish that one at once.
	 */
	public static SQLiteDatabase db;
	/**
	 * Public and static, so code outside the activity can reach the instance created in onCreate.
	 */
	public static WebViewCallback webViewCallback;

	public static Handler getHandler()
	{
		return _handler;
	}

	private AD            _ad;
	private View          _adView;
	private EditText      _urlText;
	private TextView      _titleText;
	private TabManager    _tabManager;
	private TabListView   _tabList;
	/**
	 * Single timer thread used for the delayed toolbar hide; cancelled in onDestroy.
	 */
	private Timer         _timer = new Timer();
	private LinearLayout  _upsideBar;
	private ImageButton   _reloadButton;
	/**
	 * Pending delayed hide from scheduleHideToolbar; startLoading cancels and clears it so a new
	 * load is not hidden by the previous load's timer.
	 */
	private TimerTask     _hideToolbarTask;
	private TimerTask     _adLoadTask;
	/**
	 * Set only when the version file did not exist; the next hideToolbar that actually starts
	 * hiding opens the three introduction dialogs and clears it.
	 */
	private boolean       _notifyToolbarInfo;
	private RequestDecorator _requestDecorator;
	private SuggestURLListView _suggestURLList;
	private GoogleListView     _googleList;
    /**
     * Reset to 0 on each touch down in the web view and incremented on each move.
     */
    private int           _readyForAd;
    /**
     * Holds one of the ANIME_ values below; showToolbar and hideToolbar check it so a repeated
     * request during the same animation is ignored, and each animation's end listener returns it
     * to ANIME_STOPPED.
     */
    private int           _animeStatus;
    private static final int ANIME_STOPPED  = 0;
    private static final int ANIME_CLOSING = 1;
    private static final int ANIME_OPENING = 2;

	/**
	 * Sets up in a fixed order: database and tab manager first, so the active tab's WebView can be
	 * attached to the layout; then listeners; then the version check, which may seed a bookmark
	 * before the start page loads; then the ad view; and last any external VIEW intent, which
	 * opens in a new tab over the restored one.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A second instance, with db already open, quits without touching shared state; onDestroy
		// checks _tabManager to recognise this case.
		if (db != null) {
			finish();
			return;
		}

		db = new GalapaSQLiteOpenHelper(this).getWritableDatabase();
		webViewCallback = new WebViewCallback();

		_tabManager = TabManager.create(this, this);
		Tab tab;
		// With no saved tabs an empty tab is created and made active; otherwise the stored active
		// tab is used, falling back to the first tab if none is marked active.
		if (_tabManager.size() == 0) {
			tab = new Tab(this);
			tab.setTabListener(this);
			_tabManager.registerTab(tab);
			_tabManager.setActiveTab(tab);
		} else {
			tab = _tabManager.getActiveTab();
			if (tab == null) {
				tab = _tabManager.getTab(0);
				_tabManager.setActiveTab(tab);
			}
		}

		setContentView(R.layout.main);
		_tabList =  (TabListView)findViewById(R.id.tabListView);
		_tabList.setTabListener(this);
		_tabList.setOnSwapTabListener(this);

		_upsideBar        = (LinearLayout)findViewById(R.id.upsideBar);
		_urlText          = (EditText)    findViewById(R.id.urlText);
		_titleText        = (TextView)    findViewById(R.id.titleText);
		_googleList       = (GoogleListView) findViewById(R.id.googleListView);
		_suggestURLList   = (SuggestURLListView) findViewById(R.id.suggestURLListView);
		_reloadButton     = (ImageButton) findViewById(R.id.reloadButton);
		FrameLayout webLayout = (FrameLayout)findViewById(R.id.webLayout);

		WebView webView = tab.getWebView();
		// The active tab's WebView fills the page area; onSwapTab later replaces it inside this
		// same FrameLayout.
		webLayout.addView(webView, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		_titleText.setText(tab.getTitle());

		_requestDecorator = new RequestDecorator(this);
		// rebuild is called again in onActivityResult after the configuration screen returns,
		// before the page is reloaded.
		_requestDecorator.rebuild();

		Bookmark bookmark = Bookmark.getInstance();
		bookmark.open(this);
		bookmark.setFaviconUpdateListener(this);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		createListeners();

		// バージョンアップチェック
		boolean isUpdateNow = updateForVersion();

		WebHistoryData hist = _tabManager.getActiveTab().getHistoryManager().getCurrentHistory();
		// After an upgrade or on first run the start page from resources is loaded instead of
		// restoring the tab; otherwise the current history entry is rendered from its cached text
		// or fetched again.
		if (isUpdateNow) {
			loadWeb(getString(R.string.default_site_url));
		} else if (hist != null) {
			changeBackForwardButton();
			renderingFromHistory(hist);
		}

		// 広告
		AD.ADPROVIDER_URL = ADPROVIDER_URL;
		_ad = new AD(this);
		FrameLayout layout = (FrameLayout)findViewById(R.id.mainLayout);
		_adView = _ad.getADView();
		layout.addView(_adView, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		// A fade from alpha 0 to 1. The duration is 0, so the view shows fully opaque at once.
		animeAdMob(0, 1, 0, View.VISIBLE);

		// Handled last so the new tab opens after the restored tab and the UI are ready; later
		// intents arrive through onNewIntent.
		processNewIntent(getIntent());
	}

	@Override
	public void onPause()
	{
		// Closing the suggestion lists also resets the address field, title and favicon to the
		// active tab's page.
		closeSuggest();

		System.gc();

		super.onPause();
	}

	@Override
	public void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);

		// filterEquals compares action, data, type, class and categories but not extras, so a
		// redelivered identical intent does not open a second tab.
		if (intent.filterEquals(getIntent()) == false) {
			processNewIntent(intent);
		}
		setIntent(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * 外部から渡されたURLを新しいタブで開く
	 */
	private void processNewIntent(final Intent intent)
	{
		// Only ACTION_VIEW is handled; the URL comes from the data string or URI, or failing those
		// from the EXTRA_TEXT extra.
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
			String url = null;
			if (intent.getDataString() != null) {
				url = intent.getDataString();
			} else if (intent.getData() != null) {
				url = intent.getData().toString();
			} else if (intent.getExtras() != null && intent.getExtras().getString("android.intent.extra.TEXT") != null) {
				url = intent.getExtras().getString("android.intent.extra.TEXT");
			}

			if (url != null) {
				if (url.startsWith("galapa://")) {
					url = url.replace("galapa://", "http://");
				} else if (url.startsWith("http") == false) {
					return;
				}
				openNewTab(url);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The timer is cancelled before the early-instance check, so even a duplicate that
		// finished in onCreate stops its timer thread.
		_timer.cancel();
		// An instance that finished early in onCreate set nothing up, and db is the other one's.
		if (_tabManager == null) {
			return;
		}
		_tabManager.release();
		Bookmark.getInstance().release();
		db.close();
		_ad.destroy();

		// The process is ended after tabs, bookmarks, database and ad are released, so the static
		// fields start out null on the next launch.
		System.exit(0);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

		System.out.println("onLowMemory");
		// Drops the tabs' history cache and calls releaseOldestWebView on the tab manager before
		// requesting garbage collection.
		clearCache();
		_tabManager.releaseOldestWebView();
		System.gc();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// String resource ids double as menu item ids; onOptionsItemSelected matches on the same
		// ids.
		menu.add(Menu.NONE, R.string.open_toolbar,    1, R.string.open_toolbar).setIcon(R.drawable.option_globe);
		menu.add(Menu.NONE, R.string.add_bookmark,    2, R.string.add_bookmark).setIcon(R.drawable.option_plus);
		menu.add(Menu.NONE, R.string.search_google,   3, R.string.search_google).setIcon(R.drawable.option_search);
		menu.add(Menu.NONE, R.string.read_qr,         4, R.string.read_qr).setIcon(R.drawable.option_qr);
		menu.add(Menu.NONE, R.string.configuration,   5, R.string.configuration).setIcon(R.drawable.option_gear);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.string.open_toolbar) {
			showToolbar(true);
		} else if (item.getItemId() == R.string.add_bookmark) {
			showAddBookmarkDialog();
		} else if (item.getItemId() == R.string.configuration) {
			showConfiguration();
		} else if (item.getItemId() == R.string.search_google) {
			openGoogleSearch();
		} else if (item.getItemId() == R.string.read_qr) {
			showQRReader();
		}
		return false;
	}

	public void onActivityResult (int requestCode, int resultCode, Intent intent)
	{
		// After configuration the request decorator is rebuilt and the page reloaded so new
		// settings apply, then the history cache is cleared.
		if (requestCode == INTENT_CONFIGURE)
		{
			_requestDecorator.rebuild();
			reload();
			clearCache();
		}
		else if (requestCode == INTENT_BOOKMARK || requestCode == INTENT_QR)
		{
			// QR読み取りでカメラが使えなかった場合は RESULT_NO_CAMERA が返る
			if (requestCode == INTENT_QR && resultCode == QRCaptureActivity.RESULT_NO_CAMERA) {
				showNoCameraDialog();
			} else if (intent != null) {
				// The bookmark and QR screens return the chosen URL in the url extra; a null
				// intent, or a missing extra which loadWeb ignores, loads nothing.
				loadWeb(intent.getStringExtra("url"));
			}
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The search key switches to search mode and still passes the event on to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN) {
			openGoogleSearch();
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("確認");
			builder.setMessage("アプリを終了しますか？");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					GalapaBrowser.this.finish();
				}
			});
			builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * onFaviconUpdate
	 */
	public void onFaviconUpdate(final String url)
	{
		// Refreshes the icon only when the updated favicon belongs to the URL now shown in the
		// address field; the view work is posted to the handler whatever thread calls this.
		if (url.equals(_urlText.getText().toString())) {
			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					updateFavicon();
				}
			});
		}
	}

	/**
	 * 認証要求
	 */
	public void onAuthRequest(final Tab tab, final AuthHandler authHandler)
	{
		// The credential dialog is shown on the handler's thread; its buttons pass the username
		// and password or a cancel to the AuthHandler.
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				showAuthDialog(authHandler);
			}
		});
	}

	/**
	 * リクエスト終了(ロード完了)
	 */
	public void onEndLoading(final Tab tab)
	{
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Only the active tab changes the toolbar; a background tab finishing its load
				// changes nothing visible.
				if (tab.isActive()) {
					stopLoading();
				}
			}
		});
	}

	/**
	 * レンダリング開始
	 */
	public void onStartRendering(final Tab tab)
	{
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Rendering has started, so the stop icon goes back to reload and the back and
				// forward buttons follow the tab's history.
				restoreReloadButton();
				changeBackForwardButton();
			}
		});
	}

	/**
	 * レンダリング終了
	 */
	public void onFinishRendering(final Tab tab)
	{
		// Runs 150 ms after rendering ends, then restores the saved scroll position and refreshes
		// the tab's thumbnail.
		_handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				tab.restoreScrollPosition();
				tab.updateThumbnail();
			}
		}, 150);
	}

	/**
	 * A tap on a link loads its target in the current tab; a null extra is ignored by loadWeb.
	 */
	public void onClickWebView(WebView.HitTestResult hitResult)
	{
		loadWeb(hitResult.getExtra());
	}

	/**
	 * A long press on anything with an extra (link, image, phone number or e-mail address)
	 * vibrates and shows a menu; the which index in each handler follows the item order of the
	 * matching longclick string array.
	 */
	public void onLongClickWebView(final WebView.HitTestResult hitResult)
	{
		String url = hitResult.getExtra();
		if (url != null) {
			vibrate();

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(url);

			switch (hitResult.getType()) {
				case WebView.HitTestResult.IMAGE_TYPE:
				case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
				case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
					dialogBuilder.setItems(R.array.longclick_image, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								// Image menu: 0 saves the image, 1 opens it in this tab, 2 copies
								// its URL.
								case 0:
									downloadImage(url);
									break;
								case 1:
									loadWeb(url);
									break;
								case 2:
									ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
									cm.setText(url);
									break;
							}
						}
					});
					break;
				case WebView.HitTestResult.PHONE_TYPE:
					dialogBuilder.setItems(R.array.longclick_phone, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								case 0:
									// The number is dialled by viewing a tel: URI built from it.
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url));
									startActivity(intent);
									break;
								case 1:
									ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
									cm.setText(url);
									break;
							}
						}
					});
					break;
				case WebView.HitTestResult.EMAIL_TYPE:
					dialogBuilder.setItems(R.array.longclick_email, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								case 0:
									// The address gets a mailto: prefix and is sent with
									// ACTION_SENDTO in a new task.
									Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + url));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									break;
								case 1:
									ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
									cm.setText(url);
									break;
							}
						}
					});
					break;
				default:
					dialogBuilder.setItems(R.array.longclick_anchor, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								// Link menu: 0 opens a new tab after snapshotting the current
								// tab's thumbnail, 1 hands the URL to another app, 2 loads it
								// here, 3 copies it.
								case 0:
									TabManager.getInstance().getActiveTab().updateThumbnail();
									openNewTab(url);
									break;
								case 1:
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(intent);
									break;
								case 2:
									loadWeb(url);
									break;
								case 3:
									ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
									cm.setText(url);
									break;
							}
						}
					});
					break;
			}
			AlertDialog dialog = dialogBuilder.create();
			dialog.show();
		}
	}

	/**
	 * Redraws the tab list so it shows the new thumbnail.
	 */
	public void onThumbnailUpdated(Tab tab)
	{
		_tabList.reloadData();
	}

	/**
	 * Tab
	 */
	public void onException(final Exception e)
	{
		// The stack trace is logged at once; the dialog is built on the handler's thread, where
		// known exception types get a resource message, a ClientProtocolException caused by a
		// redirect loop gets its own, and anything else shows getMessage().
		e.printStackTrace();

		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(GalapaBrowser.this);
				builder.setTitle("エラー");
				if (e instanceof UnknownHostException) {
					builder.setMessage(R.string.UnknownHostException);
				} else if (e instanceof ActivityNotFoundException) {
					builder.setMessage(R.string.ActivityNotFoundException);
				} else if (e instanceof IllegalArgumentException) {
					builder.setMessage(R.string.IllegalArgumentException);
				} else if (e instanceof ClientProtocolException) {
					if (e.getCause() instanceof CircularRedirectException) {
						builder.setMessage(R.string.CircularRedirectException);
					} else {
						builder.setMessage(e.getMessage());
					}
				} else {
					builder.setMessage(e.getMessage());
				}

				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				builder.setCancelable(true);
				builder.create().show();
			}
		});
	}

	/**
	 * onSwapTab
	 */
	public void onSwapTab(Tab tab)
	{
		// The outgoing tab's scroll position and thumbnail are saved even when the same tab is
		// chosen; only a different tab swaps the WebView, updates the toolbar to its loading state
		// and history, and puts its URL in the address field.
		Tab oldTab = _tabManager.getActiveTab();

		oldTab.saveCurrentScrollPosition(true);
		oldTab.updateThumbnail();

		if (oldTab != tab) {
			// WebViewの差し替え
			FrameLayout webLayout = (FrameLayout)findViewById(R.id.webLayout);
			WebView webView = tab.getWebView();
			// The new WebView is inserted at child index 1 and the tab made active before the old
			// view is removed.
			webLayout.addView(webView, 1, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			_tabManager.setActiveTab(tab);
			webLayout.removeView(oldTab.getWebView());

			changeBackForwardButton();
			if (tab.isLoading()) {
				startLoading(false);
			} else {
				stopLoading();
			}

			WebHistoryData history;
			// A tab with no history shows the toolbar with reload disabled, since there is nothing
			// to reload; hideToolbar also refuses to hide for such a tab.
			if (tab.getHistoryManager().count() == 0) {
				// 履歴が無い場合はツールバーを表示
				showToolbar(true);
				_reloadButton.setEnabled(false);
				_reloadButton.setAlpha(80);
			} else if (tab.isLoading() == false && tab.getWebView().getHeight() <= 0) {
				// 描画されていないタブは再読み込み
				history = tab.getHistoryManager().getCurrentHistory();
				if (history != null) {
					// A WebView with zero height has not been laid out yet, as for a tab just made
					// by openNewTab, so its current history URL is fetched with the same
					// setDisableHistory and setCurrentHistory sequence that reload() uses.
					tab.setDisableHistory(true);
					tab.setCurrentHistory(history);
					loadWeb(history.getURL());
				}
			}

			history = tab.getHistoryManager().getCurrentHistory();
			if (history != null) {
				_urlText.setText(tab.getHistoryManager().getCurrentHistory().getURL());
			} else {
				_urlText.setText(null);
			}

			_tabManager.sync();
			updateFavicon();
		}
	}

	/**
	 * Webにタッチ
	 */
	public void onTouchWebView(Tab tab, MotionEvent event)
	{
		// A touch down on the page hides the toolbar, the keyboard, the suggestion lists and an
		// open tab list.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hideToolbar();
			closeKeyboard();
			closeSuggest();
			if (_tabList.isOpen()) {
				_tabList.showTab(false, true);
			}
			_readyForAd = 0;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (_readyForAd++ != 3) {
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (_readyForAd == 0) {
			}
		}
	}

	/**
	 * 広告のフェードアニメーション
	 */
	private void animeAdMob(final int from, final int to, final int duration, final int visibility)
	{
		// Fades the ad view between alpha values over duration ms. When the target is VISIBLE the
		// view is shown before the fade so the fade can be seen; any other visibility is applied
		// only when the animation ends.
		if (_adView != null) {
			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (visibility == View.VISIBLE) {
						_adView.setVisibility(visibility);
					}
					AlphaAnimation anime = new AlphaAnimation(from, to);
					anime.setDuration(duration);
					anime.setAnimationListener(new TranslateAnimation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							_adView.setVisibility(visibility);
						}
					});
					_adView.startAnimation(anime);
				}
			});
		}
	}

	/**
	 * loadWeb
	 */
	public void loadWeb(String url)
	{
		// Plain GET through the two-argument form.
		loadWeb(url, null);
	}

	/**
	 * loadWeb
	 */
	synchronized
	public void loadWeb(String url, String postValue)
	{
		// Normalises the URL, hands non-HTTP schemes and media files to other apps, then cancels
		// the active tab's request and starts a GET or POST through a fresh client attached to
		// that tab. Synchronized because WebViewCallback calls it from the script thread as well
		// as the UI thread; view updates are posted to the handler.
		if (url == null) {
			return;
		}

		// Spaces are removed everywhere, so a typed "example .com" becomes example.com.
		url = url.replace(" ", "");
		int schemeIndex = url.indexOf(':');
		if (schemeIndex == -1 || schemeIndex > 6) {
			url = "http://" + url;
		}

		// 処理済み
		if (processNonHttpScheme(url, false))  return;	// メールなど
		if (processExtension(url))             return;

		// ドメインのみの場合
		if (url.lastIndexOf('/') < 10 && !url.endsWith("/")) {
			url += '/';
		}

		// Saved before the address field is overwritten by the posted update, because
		// saveCurrentScrollPosition only saves while the field still matches the current history
		// URL.
		saveCurrentScrollPosition(true);

		final String loadUrl = url;
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				startLoading(true);
				_urlText.setText(loadUrl);
				updateFavicon();
			}
		});

		// 前のリクエストをキャンセル
		cancelRequest();

		Tab tab = _tabManager.getActiveTab();

		// リクエスト実行
		GalapaHttpClient httpClient;
		// Each load gets its own client; the tab is its listener and holds it, which is how
		// cancelRequest reaches the previous one.
		httpClient = new GalapaHttpClient(_requestDecorator);
		httpClient.setHttpListener(tab);
		tab.setHttpClient(httpClient);

		// A non-null postValue switches to POST with that body; WebViewCallback passes re-encoded
		// form parameters here.
		if (postValue == null) {
			httpClient.sendGetRequest(url);
		} else {
			httpClient.sendPostRequest(url, postValue);
		}
	}

	/**
	 * showToolbar
	 */
	public void showToolbar(boolean anime)
	{
		// Proceeds unless an opening animation is running or the bar is already shown and idle; a
		// running close animation is replaced by the opening one.
		if (_animeStatus != ANIME_OPENING && (_animeStatus != ANIME_STOPPED || _upsideBar.getVisibility() != View.VISIBLE)) {
			_animeStatus = ANIME_OPENING;
			// ツールバー表示
			TranslateAnimation trans = new TranslateAnimation(0.0f, 0.0f, -_upsideBar.getHeight(), 0.0f);
			trans.setInterpolator(new LinearInterpolator());
			trans.setDuration(anime ? 300 : 0);
			trans.setFillAfter(true);
			trans.setFillEnabled(true);
			trans.setAnimationListener(new TranslateAnimation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					_animeStatus = ANIME_STOPPED;
				}
			});
			// The tab list is closed whenever the toolbar opens.
			_tabList.showTab(false, true);
			_upsideBar.startAnimation(trans);
			_upsideBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * hideToolbar
	 */
	public void hideToolbar()
	{
		// The bar stays while either suggestion list is shown, and nothing happens if it is
		// already gone.
		if (_upsideBar.getVisibility() == View.GONE || _suggestURLList.getVisibility() == View.VISIBLE || _googleList.getVisibility() == View.VISIBLE) {
			return;
		}

		Tab tab = _tabManager.getActiveTab();
		// Hides only when not already closing and the active tab has no HTTP client attached, is
		// not loading and has history, so an empty tab keeps its toolbar.
		if ( _animeStatus != ANIME_CLOSING && tab.getHttpClient() == null && tab.isLoading() == false && tab.getHistoryManager().count() != 0) {
			_animeStatus = ANIME_CLOSING;
			// ツールバー非表示
			TranslateAnimation trans = new TranslateAnimation(0.0f, 0.0f, 0.0f, -_upsideBar.getHeight());
			trans.setInterpolator(new LinearInterpolator());
			trans.setDuration(300);
			trans.setFillAfter(false);
			trans.setFillEnabled(false);
			trans.setAnimationListener(new TranslateAnimation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					_animeStatus = ANIME_STOPPED;
					// The bar stays VISIBLE during the slide so the movement can be seen and
					// becomes GONE at the end; with fillAfter off it would otherwise snap back
					// into place.
					_upsideBar.setVisibility(View.GONE);
					// タブリストが閉じるアニメーション中でなければ再レイアウト
					if (_tabList.isOpen() && _tabList.getAnimeStatus() != TabListView.ANIME_CLOSING) {
						_tabList.requestLayout();
					}
				}
			});
			_upsideBar.startAnimation(trans);

			// On first run the first hide that starts opens the introduction dialogs, once.
			if (_notifyToolbarInfo) {
				showInitialInfo(1);
				_notifyToolbarInfo = false;
			}
		}
	}

	/**
	 * showInitialInfo
	 */
	private void showInitialInfo(final int step)
	{
		// Shows introduction step 1, 2 or 3, and each OK opens the next step until 3; any other
		// step leaves title, message and button null and the image resource 0.
		String       title        = null;
		String       message      = null;
		String       buttonName   = null;
		int          iconResource = 0;

		switch (step) {
			case 1:
				title        = getString(R.string.initial_dialog1_title);
				message      = getString(R.string.initial_dialog1_message);
				buttonName   = getString(R.string.initial_dialog1_button);
				iconResource = R.drawable.titlebar_shot;
				break;
			case 2:
				title        = getString(R.string.initial_dialog2_title);
				message      = getString(R.string.initial_dialog2_message);
				buttonName   = getString(R.string.initial_dialog2_button);
				iconResource = R.drawable.tab_shot;
				break;
			case 3:
				title        = getString(R.string.initial_dialog3_title);
				message      = getString(R.string.initial_dialog3_message);
				buttonName   = getString(R.string.initial_dialog3_button);
				iconResource = R.drawable.menu_shot;
				break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(iconResource);
		builder.setView(imageView);
		builder.setPositiveButton(buttonName, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if (step < 3) {
					showInitialInfo(step + 1);
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * clearCache
	 */
	private void clearCache()
	{
		// Delegates to clearHistoryCache on the tab manager; called on low memory and after the
		// configuration screen returns.
		_tabManager.clearHistoryCache();
	}

	/**
	 * 保存されたバージョンと比較し、更新されていればtrueを返す
	 */
	private boolean updateForVersion()
	{
		FileOutputStream fos;
		FileInputStream  fis;

		// Returns true when the installed versionName, read as a float, is greater than the one
		// stored in VERSION_FILE, and stores any differing value. Without a stored file
		// localVersion stays 0, so a first run with a positive version returns true, adds a
		// default bookmark when the list is empty and arms the introduction. Example: installed
		// 1.2 over stored 1.1 gives true and rewrites the file; installed 1.1 over stored 1.2
		// rewrites it but returns false.
		float     version       = 0.0f;
		float     localVersion  = 0.0f;

		try {
			// versionの取得
			PackageManager pm;
			PackageInfo    info;

			pm = getPackageManager();
			try {
				info = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
				version = Float.valueOf(info.versionName);
			} catch (PackageManager.NameNotFoundException | NumberFormatException ex) {
				// A missing package entry or a non-numeric versionName counts as version 1.0.
				version = 1.0f;
			}

			File versionFile = getFileStreamPath(VERSION_FILE);
			if (versionFile.exists()) {
				fis = openFileInput(VERSION_FILE);
				// available() is used as the file size, and the whole file is read in one call.
				byte[] buff  = new byte[fis.available()];
				fis.read(buff);
				fis.close();
				String versionStr = new String(buff);
				localVersion = Float.valueOf(versionStr);
			} else {
				Bookmark bookmark = Bookmark.getInstance();
				if (bookmark.list(null).length == 0) {
					Bookmark.Link galapaLink = new Bookmark.Link();
					galapaLink.title = this.getString(R.string.default_site_title);
					galapaLink.url   = this.getString(R.string.default_site_url);
					bookmark.add(galapaLink);
				}
				_notifyToolbarInfo = true;
			}

			if (version != localVersion) {
				fos = openFileOutput(VERSION_FILE, Context.MODE_PRIVATE);
				fos.write(String.valueOf(version).getBytes());
				fos.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// If an IOException occurs before the stored value is parsed, localVersion keeps its 0
		// default and the comparison still runs.
		return version > localVersion;
	}

	/**
	 * http/https以外のスキームは外部アプリで開く
	 */
	private boolean processNonHttpScheme(final String url, boolean dryrun)
	{
		// Returns true for any scheme other than http or https (case ignored), and unless dryrun
		// is set starts an ACTION_VIEW intent for it, reporting a missing handler through
		// onException. loadWeb then stops, so mailto:, tel: and similar never reach the HTTP
		// client.
		boolean conflict = true;
		Uri     urlUri = Uri.parse(url);
		String  scheme = urlUri.getScheme();
		if ( scheme.equalsIgnoreCase("http") == false && scheme.equalsIgnoreCase("https") == false ) {
			if (dryrun == false) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					if (scheme.equalsIgnoreCase("mailto"))
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					onException(anfe);
				}
			}
		} else {
			conflict = false;
		}
		return conflict;
	}

	/**
	 * processExtension
	 */
	private boolean processExtension(String url)
	{
		Intent intent = null;
		if (url.endsWith(".mp3")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "audio/*");
		} else if (url.endsWith(".mp4") || url.endsWith(".3gp") || url.endsWith(".3g2")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "video/*");
		}

		boolean  ret;
		if (intent != null) {
			this.startActivity(intent);
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * reencodeParam
	 */
	private String reencodeParam(final String param)
	{
		// Splits a query on &, converts each name and value through convertEnc and joins them
		// again. StringTokenizer skips empty pieces, so a=1&&b=2 becomes a=1&b=2; a token with a
		// trailing = such as b= keeps the =, and a token without = is converted whole.
		StringBuilder paramBuilder = new StringBuilder(param.length());
		StringTokenizer tokenizer = new StringTokenizer(param, "&");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			int delimIndex = token.indexOf('=');
			if (delimIndex == -1) {
				paramBuilder.append(convertEnc(token));
			} else if (delimIndex == token.length() - 1) {
				paramBuilder.append(convertEnc(token.substring(0, delimIndex))).append('=');
			} else {
				String name  = token.substring(0, delimIndex);
				String value = token.substring(delimIndex + 1);
				paramBuilder.append(convertEnc(name));
				paramBuilder.append('=');
				paramBuilder.append(convertEnc(value));
			}
			if (tokenizer.hasMoreTokens()) {
				paramBuilder.append('&');
			}
		}
		return paramBuilder.toString();
	}

	/**
	 * convertEnc
	 */
	private String convertEnc(String value)
	{
		// Re-encodes a value in the charset the active tab last reported: it is URL-decoded as
		// UTF-8 and URL-encoded in that charset, e.g. x%20y decodes to "x y" and encodes as x+y.
		// With no recorded charset, or an unsupported one, the value is returned unchanged.
		String lastEnc = _tabManager.getActiveTab().getLastEncoding();
		if (lastEnc != null) {
			try {
				String decValue = URLDecoder.decode(value, "UTF-8");
				value = URLEncoder.encode(new String(decValue.getBytes()), lastEnc);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * cancelRequest
	 */
	private void cancelRequest()
	{
		// Stops whatever request the active tab's client is running; used before each new load and
		// by the stop button.
		_tabManager.getActiveTab().cancelRequest();
	}

	/**
	 * renderingFromHistory
	 */
	private void renderingFromHistory(WebHistoryData history)
	{
		// Cached text is loaded with the entry URL as base so relative links resolve; without it
		// the URL is fetched again with the tab flagged as in reload(). A null entry does nothing.
		if (history != null) {
			String url = history.getURL();
			String content = history.getText();

			Tab tab = _tabManager.getActiveTab();
			if (content != null) {
				startLoading(true);
				tab.getWebView().loadDataWithBaseURL(url, content, "text/html", "utf-8", null);
				_urlText.setText(url);
			} else {
				cancelRequest();
				tab.setDisableHistory(true);
				tab.setCurrentHistory(tab.getHistoryManager().getCurrentHistory());
				if (url != null) {
					loadWeb(url);
				}
			}
			// Called on both paths, so after cached text is loaded the refresh icon replaces the
			// stop icon that startLoading just set.
			restoreReloadButton();
		}
	}

	/**
	 * changeBackForwardButton
	 */
	private void changeBackForwardButton()
	{
		Tab tab = _tabManager.getActiveTab();
		ImageButton backButton = (ImageButton)findViewById(R.id.backButton);
		// Enabled buttons are fully opaque at 255 and disabled ones faded to 80.
		backButton.setEnabled(tab.getHistoryManager().canGoBack());
		backButton.setAlpha(backButton.isEnabled() ? 255 : 80);

		ImageButton forwardButton = (ImageButton)findViewById(R.id.forwardButton);
		forwardButton.setEnabled(tab.getHistoryManager().canGoForward());
		forwardButton.setAlpha(forwardButton.isEnabled() ? 255 : 80);
	}

	/**
	 * saveCurrentScrollPosition
	 */
	private void saveCurrentScrollPosition(boolean sync)
	{
		Tab tab = _tabManager.getActiveTab();

		WebHistoryData history = tab.getHistoryManager().getCurrentHistory();
		// Saves only when the address field still shows the current history URL, so text being
		// typed, or the empty field of search mode, does not attach a scroll position to the wrong
		// entry.
		String url = _urlText.getText().toString().trim();
		if (!url.equals("") && history != null && history.getURL().equals(url)) {
			tab.saveCurrentScrollPosition(sync);
		}
	}

	/**
	 * closeKeyboard
	 */
	private void closeKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Acts only when the keyboard is active for the address field; focus is cleared along with
		// hiding it.
		if (inputMethodManager.isActive(_urlText)) {
			_urlText.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(_urlText.getWindowToken(), 0);
		}
	}

	/**
	 * downloadImage
	 */
	private void downloadImage(final String url)
	{
		// Fetches the image with its own client, outside any tab; on completion the file is
		// written under galapabrowser on external storage, registered with the media store and
		// announced by a notification that opens it.
		Toast.makeText(this, "画像のダウンロードを開始します…", Toast.LENGTH_SHORT).show();

		GalapaHttpClient httpClient = new GalapaHttpClient(_requestDecorator);
		httpClient.setHttpListener(new HttpListener()
		{
			public void onFinishLoading(GalapaHttpClient httpClient)
			{
				// The file name is a yyyyMMddHHmmss timestamp plus an extension from the MIME
				// type, so image/png gives .png; a type ending in none of jpeg, png or gif gets no
				// extension.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				StringBuilder builder = new StringBuilder(dateFormat.format(new Date()));

				String mimeType = httpClient.getMimeType();
				if (mimeType.endsWith("jpeg")) {
					builder.append(".jpg");
				} else if (mimeType.endsWith("png")) {
					builder.append(".png");
				} else if (mimeType.endsWith("gif")) {
					builder.append(".gif");
				}

				String filePath = Environment.getExternalStorageDirectory() + "/galapabrowser/" + builder.toString();
				File file = new File(filePath);
				if (file.getParentFile().exists() == false) {
					// mkdir creates only the galapabrowser directory itself, not any missing
					// parent.
					file.getParentFile().mkdir();
				}
				try {
					FileOutputStream fos = new FileOutputStream(file);
					byte[] data = httpClient.getData();
					try {
						fos.write(data);
						fos.flush();
					} finally {
						// The stream is closed even if the write fails; the IOException still
						// reaches onException below.
						fos.close();
					}

					// コンテントプロバイダに登録
					ContentValues values = new ContentValues();
					ContentResolver contentResolver = getContentResolver();
					// Registers the file path, title and MIME type in MediaStore's external images
					// table.
					values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
					values.put(MediaStore.Images.Media.TITLE, builder.toString());
					values.put(MediaStore.Images.Media.DATA, filePath);
					contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

					NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					Notification notification = new Notification();
					notification.icon = R.drawable.icon;
					notification.tickerText = "画像のダウンロードが完了しました";
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), mimeType);
					PendingIntent pintent = PendingIntent.getActivity(GalapaBrowser.this, 0, intent, 0);
					notification.setLatestEventInfo(getApplicationContext(), url, "画像のダウンロードが完了しました", pintent);
					// Using the app_name id as the notification id means a later download replaces
					// the previous notification.
					notificationManager.notify(R.string.app_name, notification);
				} catch (IOException ioe) {
					onException(ioe);
				}
			}

			public void onAuthRequest(GalapaHttpClient httpClient, final AuthHandler authHandler)
			{
				_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						showAuthDialog(authHandler);
					}
				});
			}

			public void onException(Exception e)
			{
				// Download errors go through the activity's error dialog, like tab errors.
				GalapaBrowser.this.onException(e);
			}
		});
		httpClient.sendGetRequest(url);
	}

	/**
	 * openNewTab
	 */
	private void openNewTab(String url)
	{
		// The new tab gets the URL as its only history entry and is made active by onSwapTab; its
		// WebView has no height yet, so onSwapTab fetches that entry when the tab is not loading.
		if (url != null) {
			Tab newTab = new Tab(this);
			newTab.setTabListener(this);
			_tabManager.registerTab(newTab);
			WebHistoryData hist = new WebHistoryData(url);
			newTab.getHistoryManager().addHistory(hist);
			onSwapTab(newTab);
		}
	}

	/**
	 * updateFavicon
	 */
	private void updateFavicon()
	{
		Drawable drawable;
		try {
			// The favicon file name comes from the URL currently in the address field; without a
			// stored file the default bookmark icon is used.
			String icoName = Bookmark.faviconNameOfURL(_urlText.getText().toString());
			if (getFileStreamPath(icoName).exists()) {
				FileInputStream fis = openFileInput(icoName);
				drawable = new BitmapDrawable(BitmapFactory.decodeStream(fis));
				fis.close();
			} else {
				drawable = this.getResources().getDrawable(R.drawable.bookmark);
			}
			// Icons are drawn 48 by 48 on the left of the field, while the right slot
			// (drawables[2]) keeps any loading indicator.
			drawable.setBounds(0, 0, 48, 48);

			Drawable[] drawables = _urlText.getCompoundDrawables();
			_urlText.setCompoundDrawables(drawable, null, drawables[2], null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void vibrate()
	{
		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		// A 50 ms pulse, used for long presses and, when enabled, toolbar buttons.
		vibrator.vibrate(50);
	}

	/**
	 * ボタンをタッチした際にバイブレートさせる
	 */
	private void vibrateToolbar()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The enable_vibration preference defaults to off.
		boolean enableVibration = prefs.getBoolean("enable_vibration", false);
		if (enableVibration) {
			vibrate();
		}
	}

	private void showAddBookmarkDialog()
	{
		// Prefills the dialog with the page title and the address field text; the committed item
		// is added to the bookmark store.
		BookmarkEditDialog dialog = new BookmarkEditDialog(this);
		dialog.setName(_titleText.getText().toString());
		dialog.setURL(_urlText.getText().toString());
		dialog.setOnBookmarkCommitListener(new FolderEditDialog.OnBookmarkCommitListener()
		{
			@Override
			public void onBookmarkCommit(Bookmark.Item link)
			{
				Bookmark bookmark = Bookmark.getInstance();
				bookmark.add(link);
			}
		});
		dialog.show();
	}

	private void showConfiguration()
	{
		Intent intent = new Intent();
		intent.setClass(this, ConfigureActivity.class);
		// The result is handled in onActivityResult under INTENT_CONFIGURE.
		startActivityForResult(intent, INTENT_CONFIGURE);
	}

	private void showQRReader()
	{
		Intent intent = new Intent();
		intent.setClass(this, QRCaptureActivity.class);
		// onActivityResult loads the returned url or, for RESULT_NO_CAMERA, shows the no-camera
		// dialog.
		startActivityForResult(intent, INTENT_QR);
	}

	private void openGoogleSearch()
	{
		// Switches the field into search mode: the Google list is set INVISIBLE rather than GONE,
		// which the Enter handler treats as search mode and the text watcher turns VISIBLE on the
		// first keystroke.
		_urlText.setHint("Google検索");
		_urlText.setText("");
		showToolbar(true);
		_googleList.setVisibility(View.INVISIBLE);

		Drawable drawable;
		drawable = this.getResources().getDrawable(R.drawable.search2);
		drawable.setBounds(0, 0, 48, 48);
		_urlText.setCompoundDrawables(drawable, null, null, null);
		_titleText.setText("Google検索");

		Message message = Message.obtain(_handler, new Runnable()
		{
			@Override
			public void run()
			{
				_urlText.requestFocus();
				InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.showSoftInput(_urlText, 0);
			}
		});
		// 310 ms is just past the 300 ms toolbar slide, so focus and the keyboard arrive after the
		// bar is in place.
		_handler.sendMessageDelayed(message, 310);
	}

	/**
	 * closeSuggest
	 */
	private void closeSuggest()
	{
		// Returns the field to URL mode: both lists and the cancel button hidden, the lower bar
		// shown, and hint, title, URL and favicon reset from the active tab.
		_suggestURLList.setVisibility(View.GONE);
		_googleList.setVisibility(View.GONE);
		findViewById(R.id.urlCancelButton).setVisibility(View.GONE);
		findViewById(R.id.downsideBar).setVisibility(View.VISIBLE);
		WebHistoryData currentHistory = _tabManager.getActiveTab().getHistoryManager().getCurrentHistory();
		_urlText.setHint("URLアドレス");
		_titleText.setText(_tabManager.getActiveTab().getTitle());
		if (currentHistory != null) {
			_urlText.setText(currentHistory.getURL());
		} else {
			_urlText.setText("");
		}
		updateFavicon();
	}

	/**
	 * showNoCameraDialog
	 */
	private void showNoCameraDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("エラー");
		builder.setMessage("カメラを取得出来ません");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * showAuthDialog
	 */
	private void showAuthDialog(final AuthHandler authHandler)
	{
		final View authView = LayoutInflater.from(this).inflate(R.layout.auth_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("認証が必要です");
		// The realm is shown as the message; OK passes the typed id and password to the
		// AuthHandler, and cancel calls its cancel.
		builder.setMessage(authHandler.getRealm());
		builder.setView(authView);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				EditText editId        = (EditText)authView.findViewById(R.id.authId);
				EditText editPassword  = (EditText)authView.findViewById(R.id.authPassword);
				authHandler.setUsernamePassword(editId.getText().toString(), editPassword.getText().toString());
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				authHandler.cancel();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 読み込み中の表示に切り替える
	 */
	private void startLoading(boolean anime)
	{
		// Drops a pending delayed hide so the previous load's timer does not hide the toolbar
		// while this load runs.
		if (_hideToolbarTask != null) {
			_hideToolbarTask.cancel();
			_hideToolbarTask = null;
		}
		swapReloadButton(R.drawable.stop);
		showToolbar(anime);

		Tab tab = _tabManager.getActiveTab();
		tab.setLoading(true);

		_titleText.setText("読み込み中…");

		Drawable[] drawables = _urlText.getCompoundDrawables();
		AnimationDrawable indicator;
		// The animated indicator takes the right compound drawable slot and keeps the favicon on
		// the left; stopLoading clears the right slot.
		indicator = (AnimationDrawable)this.getResources().getDrawable(R.drawable.indicator);
		indicator.setBounds(0, 0, 48, 48);
		drawables[2] = indicator;
		_urlText.setCompoundDrawables(drawables[0], null, drawables[2], null);
		indicator.start();
	}

	/**
	 * reload
	 */
	private void reload()
	{
		// An empty field does nothing; otherwise the request is cancelled, the scroll position
		// saved and the tab flagged before the same URL is loaded again.
		String url = _urlText.getText().toString();
		if ( !url.trim().equals("") ) {
			cancelRequest();
			saveCurrentScrollPosition(true);
			Tab tab = _tabManager.getActiveTab();
			tab.setDisableHistory(true);
			tab.setCurrentHistory(tab.getHistoryManager().getCurrentHistory());
			loadWeb(url);
			swapReloadButton(R.drawable.stop);
		}
	}

	/**
	 * 読み込み終了の表示に切り替える
	 */
	private void stopLoading()
	{
		// Clears the indicator, restores the title unless in search mode, refreshes the history
		// buttons and schedules the toolbar to hide 300 ms later.
		restoreReloadButton();
		Drawable[] drawables = _urlText.getCompoundDrawables();
		_urlText.setCompoundDrawables(drawables[0], null, null, null);
		// Google検索中はタイトルを変えない
		if (_googleList.getVisibility() != View.VISIBLE) {
			_titleText.setText(_tabManager.getActiveTab().getTitle());
		}
		changeBackForwardButton();
		scheduleHideToolbar();
	}

	/**
	 * swapReloadButton
	 */
	private void swapReloadButton(int resource)
	{
		// The tag, not the image, tells the reload button's listener what to do: reload for the
		// refresh icon, stop for any other.
		_reloadButton.setImageResource(resource);
		_reloadButton.setEnabled(true);
		_reloadButton.setAlpha(255);
		if (resource == R.drawable.refresh) {
			_reloadButton.setTag("reload");
		} else {
			_reloadButton.setTag("stop");
		}
	}

	/**
	 * restoreReloadButton
	 */
	private void restoreReloadButton()
	{
		swapReloadButton(R.drawable.refresh);
		_reloadButton.setEnabled(true);
		_reloadButton.setAlpha(255);
	}

	/**
	 * scheduleHideToolbar
	 */
	synchronized
	private void scheduleHideToolbar()
	{
		// Runs on the timer thread after 300 ms and posts to the handler, which clears the active
		// tab's loading flag before trying to hide; hideToolbar refuses while the tab is loading,
		// so the flag must be cleared first.
		_hideToolbarTask = new TimerTask()
		{
			public void run()
			{
				_handler.post(new Runnable()
				{
					public void run()
					{
						Tab tab = _tabManager.getActiveTab();
						tab.setLoading(false);
						hideToolbar();
					}
				});
			}
		};
		_timer.schedule(_hideToolbarTask, 300);
	}

	/**
	 * createListener
	 */
	private void createListeners()
	{
		// ボタンタッチ時の背景
		final GradientDrawable touchedDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{ 0xeeffffff, 0x00ffffff });
		// A radial white-to-transparent gradient with a 45 pixel radius, shared by every toolbar
		// button as its pressed background.
		touchedDrawable.setGradientRadius(45);
		touchedDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		View.OnTouchListener touchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// For a button the highlight goes on its parent layout; for a layout its first
				// child's enabled state decides, and a disabled button gets none. Returning false
				// lets the click listener still run.
				if (v instanceof ImageButton) {
					if (v.isEnabled() == false) {
						return false;
					}
					v = (View)v.getParent();
				} else if (v instanceof ViewGroup && ((ViewGroup)v).getChildAt(0).isEnabled() == false) {
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundDrawable(touchedDrawable);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundDrawable(null);
				}
				return false;
			}
		};

		// 戻るボタン
		final ImageButton backButton = (ImageButton)findViewById(R.id.backButton);
		View.OnClickListener backButtonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The scroll position is saved first so the page can be restored on return, then
				// the history moves back and the returned entry is rendered.
				if (backButton.isEnabled()) {
					vibrateToolbar();
					saveCurrentScrollPosition(true);
					WebHistoryData history = _tabManager.getActiveTab().getHistoryManager().goBackHistory();
					changeBackForwardButton();
					renderingFromHistory(history);
				}
			}
		};
		backButton.setEnabled(false);
		backButton.setAlpha(80);
		backButton.setOnClickListener(backButtonListener);
		backButton.setOnTouchListener(touchListener);
		View backButtonLayout = findViewById(R.id.backButtonLayout);
		// Both the button and its surrounding layout take the click, so the whole cell responds to
		// a tap.
		backButtonLayout.setOnClickListener(backButtonListener);
		backButtonLayout.setOnTouchListener(touchListener);

		// 進むボタン
		final ImageButton forwardButton = (ImageButton)findViewById(R.id.forwardButton);
		View.OnClickListener forwardButtonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (forwardButton.isEnabled()) {
					vibrateToolbar();
					saveCurrentScrollPosition(true);
					WebHistoryData history = _tabManager.getActiveTab().getHistoryManager().goForwardHistory();
					changeBackForwardButton();
					renderingFromHistory(history);
				}
			}
		};
		forwardButton.setEnabled(false);
		forwardButton.setAlpha(80);
		forwardButton.setOnClickListener(forwardButtonListener);
		forwardButton.setOnTouchListener(touchListener);
		View forwardButtonLayout = findViewById(R.id.forwardButtonLayout);
		forwardButtonLayout.setOnClickListener(forwardButtonListener);
		forwardButtonLayout.setOnTouchListener(touchListener);

		// リロードボタン
		View.OnClickListener reloadButtonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (_reloadButton.isEnabled()) {
					vibrateToolbar();
					// The tag set in swapReloadButton picks the action: reload, or stop, which
					// cancels the request and returns the toolbar to its finished state.
					if (_reloadButton.getTag().equals("reload")) {
						reload();
					} else {
						cancelRequest();
						stopLoading();
						swapReloadButton(R.drawable.refresh);
						_tabManager.getActiveTab().setLoading(false);
					}
				}
			}
		};
		_reloadButton.setEnabled(false);
		_reloadButton.setAlpha(80);
		_reloadButton.setOnClickListener(reloadButtonListener);
		_reloadButton.setOnTouchListener(touchListener);
		View reloadButtonLayout = findViewById(R.id.reloadButtonLayout);
		reloadButtonLayout.setOnClickListener(reloadButtonListener);
		reloadButtonLayout.setOnTouchListener(touchListener);

		// ブックマークボタン
		View.OnClickListener bookmarkButtonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				vibrateToolbar();
				Intent intent = new Intent();
				intent.setClass(GalapaBrowser.this, BookmarkActivity.class);
				startActivityForResult(intent, INTENT_BOOKMARK);
			}
		};
		ImageButton bookmarkButton = (ImageButton)findViewById(R.id.bookmarkButton);
		bookmarkButton.setOnClickListener(bookmarkButtonListener);
		bookmarkButton.setOnTouchListener(touchListener);
		View bookmarkButtonLayout = findViewById(R.id.bookmarkButtonLayout);
		bookmarkButtonLayout.setOnClickListener(bookmarkButtonListener);
		bookmarkButtonLayout.setOnTouchListener(touchListener);

		// タブボタン
		//	・タブリスト表示
		View.OnClickListener tabButtonListener = new View.OnClickListener()
		{			@Override
			public void onClick(View v)
			{
				vibrateToolbar();
				if (_tabList.isOpen()) {
					_tabList.showTab(false, true);
				} else {
					// Opening the list also tries to hide the toolbar; showToolbar in turn calls
					// showTab(false, true) on the list.
					_tabList.showTab(_tabManager.getActiveTab());
					hideToolbar();
				}
			}
		};
		ImageButton tabButton = (ImageButton)findViewById(R.id.tabButton);
		tabButton.setOnClickListener(tabButtonListener);
		tabButton.setOnTouchListener(touchListener);
		View tabButtonLayout = findViewById(R.id.tabButtonLayout);
		tabButtonLayout.setOnClickListener(tabButtonListener);
		tabButtonLayout.setOnTouchListener(touchListener);

		// タイトルバーのタッチでツールバー表示
		View titleBar = findViewById(R.id.titleBar);
		titleBar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				vibrateToolbar();
				showToolbar(true);
			}
		});

		// 候補リスト(サジェスト)
		//	・スクロールでキーボードを隠す
		_suggestURLList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Any change of scroll state hides the keyboard.
				closeKeyboard();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});
		//	・選択したURLを開く
		_suggestURLList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ListAdapter adapter = (ListAdapter)parent.getAdapter();
				// The adapter items are URL strings and are loaded directly.
				loadWeb((String)adapter.getItem(position));
				closeSuggest();
				closeKeyboard();
			}
		});

		// サジェストリスト(Google)
		_googleList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				closeKeyboard();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});
		_googleList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try {
					ListAdapter adapter = (ListAdapter)parent.getAdapter();
					String suggest = (String)adapter.getItem(position);
					// A chosen suggestion is searched as a Shift_JIS encoded query.
					loadWeb(GOOGLE_SEARCH_URL + URLEncoder.encode(suggest, "Shift_JIS"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				closeSuggest();
				closeKeyboard();
			}
		});

		// URLアドレスを入力
		//	・Enterで読み込み
		_urlText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean consumed = true;
				// Enter on key up loads the text: as a query in search mode (Google list not
				// GONE), otherwise as a URL; an empty field opens the Google home page in search
				// mode and does nothing in URL mode. Other keys are not consumed.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					closeKeyboard();
					String url = _urlText.getText().toString();
					try {
						boolean googleSearch = _googleList.getVisibility() != View.GONE;
						if (url != null && url.length() > 0) {
							if (googleSearch) {
								loadWeb(GOOGLE_SEARCH_URL + URLEncoder.encode(url, "Shift_JIS"));
							} else {
								loadWeb(url);
							}
						} else {
							if (googleSearch) {
								loadWeb("http://www.google.co.jp");
							}
						}
						closeSuggest();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					consumed = false;
				}
				return consumed;
			}
		});
		//	・フォーカス時にサジェストとキャンセルボタンを表示
		_urlText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Focus hides the lower bar and shows the cancel button; outside search mode the
				// URL list is set INVISIBLE and filled for the current text, becoming VISIBLE on
				// the first edit.
				if (hasFocus) {
					View downsideBar = findViewById(R.id.downsideBar);
					downsideBar.setVisibility(View.GONE);
					if (_googleList.getVisibility() == View.GONE) {
						_suggestURLList.setVisibility(View.INVISIBLE);
						_suggestURLList.update(_urlText.getText().toString());
					}

					Button cancelButton = (Button)findViewById(R.id.urlCancelButton);
					cancelButton.setVisibility(View.VISIBLE);
					cancelButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							closeSuggest();
							closeKeyboard();
						}
					});
				}
			}
		});
		_urlText.addTextChangedListener(new TextWatcher()
		{
			// サジェスト更新
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Whichever list is not GONE receives the new text; INVISIBLE means armed by focus
				// or search mode, and the first change makes it VISIBLE.
				if (_suggestURLList.getVisibility() != View.GONE) {
					if (_suggestURLList.getVisibility() == View.INVISIBLE) {
						_suggestURLList.setVisibility(View.VISIBLE);
					}
					_suggestURLList.update(s.toString());
				} else if (_googleList.getVisibility() != View.GONE) {
					if (_googleList.getVisibility() == View.INVISIBLE) {
						_googleList.setVisibility(View.VISIBLE);
					}
					_googleList.update(s.toString());
				}
			}

			public void afterTextChanged(Editable s)
			{
			}
		});
	}

	/**
	 * WebViewのCallBack
	 */
	public class WebViewCallback
	{
		/**
		 * Methods callable from page script; they run on the script thread, which is why loadWeb
		 * is synchronized and posts its view work.
		 */
		@JavascriptInterface
		public void loadGetFromWebView(String url)
		{
			loadWeb(url);
		}

		@JavascriptInterface
		public void loadGetFromWebView(String url, String param)
		{
			if (param == null) {
				loadWeb(url);
			} else {
				loadWeb(url + "?" + reencodeParam(param));
			}
		}

		@JavascriptInterface
		public void loadPostFromWebView(String url, String param)
		{
			// The re-encoded parameters become the POST body for the same URL.
			if (param == null) {
				loadWeb(url);
			} else {
				loadWeb(url, reencodeParam(param));
			}
		}
	}
}
