/*
 * Drives the browser activity end to end under Robolectric. Pages come from the local server set
 * up by the base class. type() feeds the URL field, and loadAndRender() waits until the WebView is
 * handed HTML, then plays its page callbacks. Dialogs appear only after background requests
 * return, so tests look them up with dialog() inside idleUntil. The charset test skips the
 * activity and drives GalapaHttpClient through fetch, after committing the encoding preference.
 * Calling resetStatics between two starts stands in for a process restart, so the second start
 * sees only what was saved.
 */
package jp.zalleno.android.galapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;


import jp.zalleno.android.galapa.activity.GalapaBrowser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Start, page load and errors, through GalapaBrowser as Robolectric starts it. */
public class BrowserTest extends BrowserTestCase {
	/** The showing alert dialog whose title or message is text, or null. */
	static AlertDialog dialog(String text) {
		// A dialog that was dismissed can still be listed, so isShowing is checked before its
		// texts are compared.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& (text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
							|| text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))) {
				return (AlertDialog) dialog;
			}
		}
		// Returning null rather than failing lets callers poll with idleUntil until the dialog
		// appears.
		return null;
	}

	/** A first start adds the default bookmark, writes the version file, shows the ad and the intro; a later start restores the tab and its history. */
	@Test
	public void firstStartThenRestore() {
		serveHtml("/a.html", "A", "a");
		serveHtml("/b.html", "B", "b");
		// A null URL starts with a MAIN intent, and no version file exists yet, so this is a first
		// start.
		GalapaBrowser browser = start((String) null);
		Bookmark.Item[] items = Bookmark.getInstance().list(null);
		// Exactly one bookmark exists after the first start: the default site.
		assertEquals(1, items.length);
		assertEquals(browser.getString(R.string.default_site_url), ((Bookmark.Link) items[0]).url);
		assertTrue(browser.getFileStreamPath("version").exists());
		FrameLayout main = (FrameLayout) browser.findViewById(R.id.mainLayout);
		// The child added last sits on top of the main layout; it must be visible after a first
		// start.
		assertEquals(View.VISIBLE, main.getChildAt(main.getChildCount() - 1).getVisibility());
		// A second instance finishes at once; its destroy leaves the first one's database open.
		Robolectric.buildActivity(GalapaBrowser.class).create().destroy();
		assertTrue(GalapaBrowser.db.isOpen());

		// The intro dialogs appear only once a page is loaded, so one is typed and rendered first.
		type(browser, base + "/a.html");
		loadAndRender(activeTab(), base + "/a.html");
		// Each title is waited for in turn, because each dialog is only looked for after the
		// previous one's positive button has been clicked.
		for (int id : new int[] { R.string.initial_dialog1_title, R.string.initial_dialog2_title, R.string.initial_dialog3_title }) {
			String title = browser.getString(id);
			idleUntil(() -> dialog(title) != null);
			dialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Once the intro is confirmed, the upper bar is hidden.
		assertEquals(View.GONE, browser.findViewById(R.id.upsideBar).getVisibility());
		type(browser, base + "/b.html");
		loadAndRender(activeTab(), base + "/b.html");

		// With two history entries, Back still asks whether to quit rather than going back a page.
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotNull(dialog("アプリを終了しますか？"));

		// resetStatics drops the database handle, tabs and singletons, so the next start rebuilds
		// them from what was saved.
		resetStatics();
		browser = start((String) null);
		// The restore gives one tab holding both visits (a then b), with Back enabled, and the
		// version file stops the default bookmark being added a second time.
		assertEquals(1, TabManager.getInstance().size());
		assertEquals(2, activeTab().getHistoryManager().count());
		assertTrue(browser.findViewById(R.id.backButton).isEnabled());
		assertEquals(1, Bookmark.getInstance().list(null).length);
		// The restored tab reloads its current entry, b.html, whose title reaches the title bar.
		loadAndRender(activeTab(), base + "/b.html");
		assertEquals("B", ((TextView) browser.findViewById(R.id.titleText)).getText().toString());
		// The Back button now walks the restored history to a.html.
		browser.findViewById(R.id.backButton).performClick();
		loadAndRender(activeTab(), base + "/a.html");
	}

	/** The page is fetched as the chosen phone, decoded by the header's charset, rewritten, shown and recorded. */
	@Test
	public void loadsPageAsThePhone() throws Exception {
		// The version file makes this a later start, so neither the default site nor the intro
		// gets in the way.
		skipFirstRun();
		String url = base + "/sj/page.html";
		// serve encodes the body with the header's charset, so the bytes on the wire really are
		// Shift_JIS.
		serve("/sj/page.html", "text/html; charset=Shift_JIS", "<html><head><title>日本語</title></head><body>こんにちは</body></html>");
		// The favicon is served only at the root, while the page sits under /sj.
		serve("/favicon.ico", 200, "image/png", readAll(BrowserTest.class.getResourceAsStream("/favicon.png")));
		// The apostrophe in the path checks that the URL is escaped inside the generated image
		// tag.
		serve("/pic'.png", 200, "image/png", new byte[] { 1, 2, 3 });
		GalapaBrowser browser = start((String) null);
		type(browser, url);
		String html = loadAndRender(activeTab(), url);

		Request request = lastRequest("/sj/page.html");
		assertEquals("DoCoMo/2.0 N09A3(c500;TB;W24H16)", request.headers.getFirst("User-Agent"));
		assertTrue(request.headers.getFirst("x-galapa-client").startsWith("GalapaBrowser/1.0/"));
		// The position of </head> bounds where the inserted viewport and emoji stylesheet must
		// appear.
		int head = html.indexOf("</head>");
		assertTrue(html, html.indexOf("日本語</title>") < html.indexOf("<script"));
		assertTrue(html, html.indexOf("target-densitydpi=130") < head);
		assertTrue(html, html.indexOf("file:///android_asset/emoji/emoji.css") < head);
		assertTrue(html, html.contains("こんにちは"));
		assertEquals("日本語", ((TextView) browser.findViewById(R.id.titleText)).getText().toString());
		assertEquals(url, ((EditText) browser.findViewById(R.id.urlText)).getText().toString());
		assertEquals(url, activeTab().getHistoryManager().getCurrentHistory().getURL());
		assertTrue(GlobalHistory.getInstance().hasHistory(url));
		// Not in the page's folder, the favicon is found at the root.
		idleUntil(() -> Bookmark.getInstance().faviconPathOfURL(url).exists());

		type(browser, base + "/pic'.png");
		html = loadAndRender(activeTab(), base + "/pic'.png");
		// A non-HTML URL is wrapped in an img tag, and its apostrophe becomes &#39; so the
		// single-quoted attribute is not cut short.
		assertTrue(html, html.contains("<img src='" + base + "/pic&#39;.png' />"));
	}

	/** The charset: the setting first, then a supported header charset, then a name in the bytes, then the detector; and a body over 1 MiB fails. */
	@Test
	public void charsetRulesAndSizeLimit() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The header says Shift_JIS and the ASCII body names euc-jp, so only the setting can yield
		// UTF-8.
		serve("/setting", "text/html; charset=Shift_JIS", "<p>euc-jp</p>");
		// x-bogus is not a supported charset, so the header is passed over and the meta tag in the
		// bytes decides.
		serve("/bogus", 200, "text/html; charset=x-bogus", "<meta charset=euc-jp>あ".getBytes("EUC-JP"));
		serve("/detect", 200, "text/html", "<p>これは日本語の文章です。文字コードを判別します。</p>".getBytes("UTF-8"));
		// 1048577 bytes is 1 MiB plus one byte, the smallest body over the limit.
		serve("/big", 200, "text/plain", new byte[1048577]);
		assertEquals("UTF-8", ((GalapaHttpClient) fetch(app, "UTF-8", "/setting")).getEncoding());
		// With the automatic setting, a supported header charset beats the euc-jp text in the
		// body.
		assertEquals("Shift_JIS", ((GalapaHttpClient) fetch(app, "自動判別", "/setting")).getEncoding());
		GalapaHttpClient bogus = (GalapaHttpClient) fetch(app, "自動判別", "/bogus");
		assertEquals("EUC-JP", bogus.getEncoding());
		// The body ends with a character encoded as EUC-JP, so a correct decode must end with that
		// same character.
		assertTrue(bogus.getContent().endsWith("あ"));
		// The body carries no header charset and no meta tag, so the detector alone finds UTF-8.
		assertEquals("UTF-8", ((GalapaHttpClient) fetch(app, "自動判別", "/detect")).getEncoding());
		// An oversize body is reported through onException, so fetch returns the exception rather
		// than the client.
		assertEquals("コンテンツのサイズが大きすぎます", ((Exception) fetch(app, "自動判別", "/big")).getMessage());
	}

	/**
	 * The preference is committed synchronously before the decorator is built and rebuilt, so the
	 * fetch uses the requested encoding.
	 */
	private Object fetch(Application app, String encoding, String path) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("char_encoding", encoding).commit();
		RequestDecorator decorator = new RequestDecorator(app);
		decorator.rebuild();
		return fetch(decorator, base + path);
	}

	/** Unknown host, redirect loop, bad argument and missing app each end in the dialog with their message. */
	@Test
	public void errorsShowTheirDialog() throws Exception {
		skipFirstRun();
		// The page redirects to itself, so following it can never end.
		serve("/loop", 302, "text/html", new byte[0], "Location", base + "/loop");
		GalapaBrowser browser = start((String) null);
		// With checkActivities on, starting an intent that no activity handles throws
		// ActivityNotFoundException, which the foo:bar case needs.
		shadowOf(browser.getApplication()).checkActivities(true);
		// Hosts under .invalid never resolve, and %zz is a malformed percent escape.
		String[][] cases = {
				{ "http://nosuchhost.invalid/", browser.getString(R.string.UnknownHostException) },
				{ base + "/loop", browser.getString(R.string.CircularRedirectException) },
				{ base + "/%zz", browser.getString(R.string.IllegalArgumentException) },
				{ "foo:bar", browser.getString(R.string.ActivityNotFoundException) } };
		for (String[] c : cases) {
			type(browser, c[0]);
			idleUntil(() -> dialog(c[1]) != null);
			// Each dialog is dismissed so that only one is showing when the next case runs.
			dialog(c[1]).dismiss();
		}
	}
}
