/*
 * Represents one browser tab: a WebView with its own history manager, title, loading flag and
 * saved thumbnail. Pages are fetched by a GalapaHttpClient rather than by the WebView, and results
 * come back through the HttpListener methods. onFinishLoading records the page in history and
 * posts the HTML to the browser's handler for display. A TabListener set through setTabListener
 * receives rendering, loading, input and thumbnail events. _disableHistory and _currentHistory let
 * a caller load a page into an existing history entry instead of adding one; both are reset after
 * every load, failure or cancellation.
 */
package jp.zalleno.android.galapa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import jp.zalleno.android.galapa.activity.GalapaBrowser;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;

public class Tab implements HttpListener {

	private class WebClient extends WebViewClient {
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// Looks up credentials stored in the shared HTTP client's provider for this host and
			// realm, on any port and scheme. Without a user name the request is cancelled rather
			// than answered.
			AuthScope scope = new AuthScope(host, AuthScope.ANY_PORT, realm,
					AuthScope.ANY_SCHEME);
			CredentialsProvider provider = GalapaHttpClient
					.getCredentialsProvider();
			Credentials cred = provider.getCredentials(scope);
			if (cred != null && cred.getUserPrincipal() != null) {
				handler.proceed(cred.getUserPrincipal().getName(),
						cred.getPassword());
			} else {
				handler.cancel();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Cleared so that onPageFinished can tell whether onReceivedTitle supplied a title for
			// this page.
			_title = null;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (_title == null) {
				// Falls back to the URL when the page reported no title.
				_title = url;
			}
			GlobalHistory.getInstance().addHistory(_title, url);
			_isLoading = false;
			if (_listener != null) {
				_listener.onEndLoading(Tab.this);
			}
			Bookmark.getInstance().createFavicon(url);
			_lastUpdate = System.currentTimeMillis();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading any URL by itself.
			return true;
		}
	}

	private class ChromeClient extends WebChromeClient {

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			_title = title;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Only completion at 100 percent is reported.
			if (_listener != null && newProgress == 100) {
				_listener.onFinishRendering(Tab.this);
			}
		}
	}

	/**
	 * Capacity passed to each tab's WebHistoryManager.
	 */
	private static final int HISTORY_CAPACITY = 20;

	private Context _context;
	private GalapaHttpClient _httpClient;
	private WebView _webView;
	private WebHistoryManager _historyManager;
	private String _url;
	private String _title;
	/**
	 * Defaults to the creation time in milliseconds; it also names the thumbnail file and keys the
	 * history manager.
	 */
	private long _id;
	private boolean _isLoading;
	private Bitmap _thumbnailImage;
	private File _pngFile;
	private long _lastUpdate;
	private String _lastEncoding;
	/**
	 * When set, the next finished load stores its HTML in _currentHistory instead of adding a
	 * history entry.
	 */
	private boolean _disableHistory;
	private WebHistoryData _currentHistory;
	private TabListener _listener;

	public Tab(Context context) {
		this(context, System.currentTimeMillis());
	}

	public Tab(Context context, long id) {
		_context = context;
		_id = id;
		_title = context.getString(R.string.empty_tab_title);
		createWebView();
		initializeHistory();
		// The thumbnail is kept as <id>.png in the app's private files; decodeFile yields null
		// when none has been saved yet.
		_pngFile = context.getFileStreamPath(String.valueOf(id) + ".png");
		_thumbnailImage = BitmapFactory.decodeFile(_pngFile.getPath());
	}

	private void createWebView() {
		_webView = new WebView(_context);
		// Exposes the shared callback object to page scripts under the name galapa.
		_webView.addJavascriptInterface(GalapaBrowser.webViewCallback, "galapa");
		WebSettings settings = _webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// setDisplayZoomControls exists from API 11. Older versions instead clear the private
		// mBuiltInZoomControls field by reflection, and any failure there is only logged.
		if (Build.VERSION.SDK_INT >= 11) {
			settings.setDisplayZoomControls(false);
		} else {
			try {
				Field field = settings.getClass().getDeclaredField("mBuiltInZoomControls");
				field.setAccessible(true);
				field.set(settings,false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		settings.setPluginState(WebSettings.PluginState.ON);
		_webView.setWebViewClient(new WebClient());
		_webView.setWebChromeClient(new ChromeClient());
		_webView.setLongClickable(true);
		// The touch, long-click and key handlers all return false, so the WebView still handles
		// each event after the listener sees it.
		_webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				_listener.onTouchWebView(Tab.this, event);
				return false;
			}
		});
		_webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				_listener.onLongClickWebView(_webView.getHitTestResult());
				return false;
			}
		});
		_webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A D-pad centre release is reported as a click on whatever the hit test finds.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					_listener.onClickWebView(_webView.getHitTestResult());
				}
				return false;
			}
		});
	}

	@Override
	public void onAuthRequest(GalapaHttpClient httpClient, AuthHandler handler) {
		if (_listener != null) {
			_listener.onAuthRequest(this, handler);
		}
	}

	@Override
	public void onFinishLoading(GalapaHttpClient httpClient) {
		// The values the UI work needs are captured here; the WebView calls themselves are posted
		// to the browser's handler.
		_url = httpClient.getReachedURL();
		final String html = httpClient.getContent();
		_lastEncoding = httpClient.getEncoding();
		RequestDecorator req = httpClient.getRequestDecorator();
		final int charSize = req.getCharSize();
		final String mime = httpClient.getMimeType();
		GalapaBrowser.getHandler().post(new Runnable() {
			@Override
			public void run() {
				WebSettings settings = _webView.getSettings();
				// Only the five preset percentages map to a text size; any other value leaves the
				// current size unchanged.
				switch (charSize) {
				case 50:
					settings.setTextSize(WebSettings.TextSize.SMALLEST);
					break;
				case 75:
					settings.setTextSize(WebSettings.TextSize.SMALLER);
					break;
				case 100:
					settings.setTextSize(WebSettings.TextSize.NORMAL);
					break;
				case 125:
					settings.setTextSize(WebSettings.TextSize.LARGER);
					break;
				case 150:
					settings.setTextSize(WebSettings.TextSize.LARGEST);
					break;
				}
				// A MIME type containing text or html loads the fetched content as UTF-8 HTML.
				// Images and other types are wrapped in a page that points back at the URL, so
				// image/png becomes an img tag; the URL is HTML-escaped because it sits inside
				// quotes.
				if (mime.indexOf("text") != -1
						|| mime.indexOf("html") != -1) {
					_webView.loadDataWithBaseURL(_url, html, "text/html",
							"UTF-8", null);
				} else if (mime.startsWith("image")) {
					_webView.loadDataWithBaseURL(_url, "<html><body>\n"
							+ "<img src='" + TextUtils.htmlEncode(_url) + "' />\n"
							+ "</body></html>", "text/html", null, null);
				} else {
					_webView.loadDataWithBaseURL(_url,
							"<html><body><embed src='" + TextUtils.htmlEncode(_url)
									+ "' style='width:100%;height:100%'/>"
									+ "</body></html>", "text/html", null, null);
				}
			}
		});

		WebHistoryData data = null;
		// A normal load adds a history entry for the requested URL. With history disabled, the
		// HTML goes into the entry given to setCurrentHistory, which may be null.
		if (!_disableHistory) {
			data = new WebHistoryData(httpClient.getURL());
			_historyManager.addHistory(data);
		} else {
			data = _currentHistory;
		}
		if (data != null) {
			data.setText(html);
		}
		if (_listener != null) {
			_listener.onStartRendering(this);
		}
		// Reset so the next load records history again, and the finished client is released.
		_disableHistory = false;
		_httpClient = null;
	}

	@Override
	public void onException(Exception e) {
		// Failure clears the same state as success but records nothing.
		_isLoading = false;
		_listener.onEndLoading(this);
		_disableHistory = false;
		_httpClient = null;
		_listener.onException(e);
	}

	public void setTabListener(TabListener listener) {
		_listener = listener;
	}

	public long getID() {
		return _id;
	}

	public String getURL() {
		return _url;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public WebView getWebView() {
		return _webView;
	}

	public void setHttpClient(GalapaHttpClient httpClient) {
		_httpClient = httpClient;
	}

	public GalapaHttpClient getHttpClient() {
		return _httpClient;
	}

	public WebHistoryManager getHistoryManager() {
		return _historyManager;
	}

	public long getLastUpdate() {
		return _lastUpdate;
	}

	public String getLastEncoding() {
		return _lastEncoding;
	}

	public void setCurrentHistory(WebHistoryData data) {
		_currentHistory = data;
	}

	public void setDisableHistory(boolean value) {
		_disableHistory = value;
	}

	/**
	 * Destroys the WebView to free its memory and builds a fresh one with the same settings; the
	 * page must be loaded again to show.
	 */
	public void releaseWebView() {
		_webView.clearCache(false);
		_webView.clearHistory();
		_webView.destroy();
		createWebView();
		_lastUpdate = System.currentTimeMillis();
	}

	/**
	 * Deletes any previous manager's data before creating an empty one for this tab's ID.
	 */
	public void initializeHistory() {
		if (_historyManager != null) {
			_historyManager.delete();
		}
		_historyManager = new WebHistoryManager(_id, HISTORY_CAPACITY);
	}

	public boolean isActive() {
		// A tab counts as active while its WebView is attached to a parent view.
		return _webView.getParent() != null;
	}

	public void setLoading(boolean value) {
		_isLoading = value;
	}

	public boolean isLoading() {
		return _isLoading;
	}

	public Bitmap getThumbnailImage() {
		return _thumbnailImage;
	}

	public void updateThumbnail() {
		// With no current page there is nothing to capture.
		if (_historyManager.getCurrentHistory() == null) {
			return;
		}
		Handler handler = GalapaBrowser.getHandler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					_webView.buildDrawingCache();
					Bitmap tmp = _webView.getDrawingCache();
					if (tmp == null) {
						return;
					}
					int w = tmp.getWidth();
					int h = tmp.getHeight();
					// Crops the top-left corner: the width is two thirds of the shorter side and
					// the height is four fifths of that. A 480x800 capture gives 320x256.
					if (h >= w) {
						_thumbnailImage = Bitmap.createBitmap(tmp, 0, 0,
								w / 3 * 2, (w / 3 * 2) / 5 * 4);
					} else {
						_thumbnailImage = Bitmap.createBitmap(tmp, 0, 0,
								h / 3 * 2, (h / 3 * 2) / 5 * 4);
					}
					if (_listener != null) {
						_listener.onThumbnailUpdated(Tab.this);
					}
					FileOutputStream fos;
					fos = new FileOutputStream(_pngFile);
					// PNG is lossless, so the quality value does not change the output.
					_thumbnailImage.compress(Bitmap.CompressFormat.PNG, 95, fos);
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} finally {
					// The drawing cache is freed whether or not the capture succeeded.
					_webView.destroyDrawingCache();
				}
			}
		});
	}

	public void saveCurrentScrollPosition(boolean sync) {
		WebHistoryData history = _historyManager.getCurrentHistory();
		// Skipped while loading so that a half-loaded page does not overwrite the saved offset;
		// sync also calls syncScrollTop on the entry.
		if (history == null || _isLoading) {
			return;
		}
		int scrolltop = _webView.getScrollY();
		history.setScrollTop(scrolltop);
		if (sync) {
			history.syncScrollTop();
		}
	}

	public void cancelRequest() {
		if (_httpClient != null) {
			// Clears the pending history override so that a cancelled load does not affect the
			// next one.
			_currentHistory = null;
			_disableHistory = false;
			_httpClient.cancel();
			_httpClient = null;
		}
	}

	public void restoreScrollPosition() {
		WebHistoryData hist = _historyManager.getCurrentHistory();
		// An offset of 0 needs no scrolling.
		if (hist == null || hist.getScrollTop() == 0) {
			return;
		}
		_webView.scrollTo(0, hist.getScrollTop());
	}

	public void delete() {
		// The pending request is stopped before its history, thumbnail file and WebView are torn
		// down.
		cancelRequest();
		_historyManager.delete();
		_pngFile.delete();
		_webView.destroy();
		if (_thumbnailImage != null) {
			_thumbnailImage.recycle();
		}
	}

	/**
	 * Callbacks a tab raises for rendering progress, loading, authentication, errors, thumbnails
	 * and WebView input.
	 */
	public interface TabListener {
		void onStartRendering(Tab tab);

		void onFinishRendering(Tab tab);

		void onAuthRequest(Tab tab, AuthHandler handler);

		void onEndLoading(Tab tab);

		void onException(Exception e);

		void onThumbnailUpdated(Tab tab);

		void onClickWebView(WebView.HitTestResult hitTest);

		void onLongClickWebView(WebView.HitTestResult hitTest);

		void onTouchWebView(Tab tab, MotionEvent motion);
	}
}
