package jp.zalleno.android.galapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import jp.zalleno.android.galapa.activity.GalapaBrowser;
import jp.zalleno.android.galapa.view.SuggestURLListView;
import jp.zalleno.android.galapa.view.TabListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Links and forms, back/forward/reload/stop, tabs, URL suggestions. */
public class BrowseTest extends BrowserTestCase {

	/** The injected script's GET and POST go out re-encoded in the page's charset. */
	@Test
	public void formParamsAreReencodedInPageCharset() throws Exception {
		skipFirstRun();
		String sjis = "text/html; charset=Shift_JIS";
		serve("/form", sjis, "<html><head><title>フォーム</title></head><body><form method=post action=/post><input name=q></form></body></html>");
		serve("/get", sjis, "<html><head><title>結果</title></head><body>GET</body></html>");
		serve("/post", sjis, "<html><head><title>結果</title></head><body>POST</body></html>");
		GalapaBrowser browser = start((String) null);
		type(browser, base + "/form");
		String html = loadAndRender(activeTab(), base + "/form");
		assertTrue(html.contains("galapa.loadPostFromWebView(action, params)"));

		GalapaBrowser.webViewCallback.loadGetFromWebView(base + "/get", "q=%E3%81%82&n=1");
		loadAndRender(activeTab(), base + "/get?q=%82%A0&n=1");
		assertEquals("GET", lastRequest("/get").method);
		assertEquals("/get?q=%82%A0&n=1", lastRequest("/get").uri);

		GalapaBrowser.webViewCallback.loadPostFromWebView(base + "/post", "q=%E3%81%82&n=1");
		loadAndRender(activeTab(), base + "/post");
		Request post = lastRequest("/post");
		assertEquals("POST", post.method);
		assertEquals("q=%82%A0&n=1", new String(post.body, "US-ASCII"));
		assertEquals("application/x-www-form-urlencoded", post.headers.getFirst("Content-Type"));

		// Page script reaches only the bridge's annotated methods, which needs a target of 17 or more.
		assertTrue(browser.getApplicationInfo().targetSdkVersion >= 17);
		for (java.lang.reflect.Method m : GalapaBrowser.WebViewCallback.class.getDeclaredMethods()) {
			assertTrue(m.getName(), m.isAnnotationPresent(android.webkit.JavascriptInterface.class));
		}
	}

	/** Back/forward re-render cached pages at their scroll positions, reload refreshes the cache, stop keeps history recording; all survives a restart. */
	@Test
	public void backForwardReloadStopSurviveRestart() throws Exception {
		skipFirstRun();
		serveHtml("/p1", "p1", "p1");
		serveHtml("/p2", "p2", "p2");
		serveHtml("/p4", "p4", "p4");
		AtomicInteger version = new AtomicInteger(1);
		CountDownLatch[] gate = { new CountDownLatch(0) };
		server.createContext("/p3", exchange -> {
			record(exchange);
			try {
				gate[0].await();
			} catch (InterruptedException e) {
			}
			byte[] body = ("<html><head><title>p3</title></head><body>v" + version.get() + "</body></html>").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		GalapaBrowser browser = start((String) null);
		View back = browser.findViewById(R.id.backButton);
		View forward = browser.findViewById(R.id.forwardButton);
		View reload = browser.findViewById(R.id.reloadButton);
		type(browser, base + "/p1");
		loadAndRender(activeTab(), base + "/p1");
		GalapaBrowser.webViewCallback.loadGetFromWebView(base + "/p2");
		loadAndRender(activeTab(), base + "/p2");
		activeTab().getWebView().scrollTo(0, 120);
		GalapaBrowser.webViewCallback.loadGetFromWebView(base + "/p3");
		loadAndRender(activeTab(), base + "/p3");
		back.performClick();
		loadAndRender(activeTab(), base + "/p2");
		assertEquals(120, activeTab().getWebView().getScrollY());
		forward.performClick();
		loadAndRender(activeTab(), base + "/p3");
		assertEquals(3, requests.size());

		version.set(2);
		reload.performClick();
		idleUntil(() -> requests.size() == 4);
		loadAndRender(activeTab(), base + "/p3");
		back.performClick();
		loadAndRender(activeTab(), base + "/p2");
		forward.performClick();
		assertTrue(loadAndRender(activeTab(), base + "/p3").contains("v2"));
		assertEquals(4, requests.size());

		gate[0] = new CountDownLatch(1);
		reload.performClick();
		idleUntil(() -> "stop".equals(reload.getTag()));
		reload.performClick();
		gate[0].countDown();
		settle();
		assertEquals("reload", reload.getTag());
		GalapaBrowser.webViewCallback.loadGetFromWebView(base + "/p4");
		loadAndRender(activeTab(), base + "/p4");
		assertEquals(4, activeTab().getHistoryManager().count());

		back.performClick();
		loadAndRender(activeTab(), base + "/p3");
		back.performClick();
		loadAndRender(activeTab(), base + "/p2");
		resetStatics();
		browser = start((String) null);
		loadAndRender(activeTab(), base + "/p2");
		assertEquals(120, activeTab().getWebView().getScrollY());
		assertTrue(browser.findViewById(R.id.backButton).isEnabled());
		browser.findViewById(R.id.forwardButton).performClick();
		loadAndRender(activeTab(), base + "/p3");
	}

	/** New-tab row, switch, close the active tab, open a long-pressed link in a new tab; tabs survive a restart. */
	@Test
	public void tabsOpenSwitchCloseAndSurviveRestart() throws Exception {
		skipFirstRun();
		serveHtml("/a", "A", "<a href=/c>c</a>");
		serveHtml("/b", "B", "b");
		serveHtml("/c", "C", "c");
		GalapaBrowser browser = start((String) null);
		type(browser, base + "/a");
		loadAndRender(activeTab(), base + "/a");
		Tab a = activeTab();
		TabListView tabList = (TabListView) browser.findViewById(R.id.tabListView);

		browser.findViewById(R.id.tabButton).performClick();
		assertTrue(tabList.isOpen());
		tabList.performItemClick(null, 2, 2);
		Tab b = activeTab();
		assertNotSame(a, b);
		type(browser, base + "/b");
		loadAndRender(b, base + "/b");

		browser.findViewById(R.id.tabButton).performClick();
		tabList.performItemClick(null, 1, 1);
		assertSame(a, activeTab());

		shadowOf(a.getWebView()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, base + "/c"));
		shadowOf(a.getWebView()).getOnLongClickListener().onLongClick(a.getWebView());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Tab c = activeTab();
		loadAndRender(c, base + "/c");
		assertEquals(3, TabManager.getInstance().size());
		assertSame(c, TabManager.getInstance().getTab(2));

		browser.findViewById(R.id.tabButton).performClick();
		tabList.performItemClick(null, 2, 2);
		assertSame(b, activeTab());
		tabList.getAdapter().getView(2, null, tabList).findViewById(R.id.tabCloseButton).performClick();
		assertSame(c, activeTab());
		assertEquals(2, TabManager.getInstance().size());
		assertEquals(base + "/c", ((EditText) browser.findViewById(R.id.urlText)).getText().toString());

		resetStatics();
		browser = start((String) null);
		assertEquals(2, TabManager.getInstance().size());
		assertEquals(a.getID(), TabManager.getInstance().getTab(0).getID());
		assertEquals(c.getID(), activeTab().getID());
		assertEquals("C", activeTab().getTitle());
		loadAndRender(activeTab(), base + "/c");
	}

	/** Part of a visited URL lists it under the URL field; a tap loads it. */
	@Test
	public void typingPartOfVisitedUrlSuggestsIt() throws Exception {
		skipFirstRun();
		serveHtml("/alpha.html", "Alpha", "a");
		serveHtml("/beta.html", "Beta", "b");
		GalapaBrowser browser = start((String) null);
		type(browser, base + "/alpha.html");
		loadAndRender(activeTab(), base + "/alpha.html");
		type(browser, base + "/beta.html");
		loadAndRender(activeTab(), base + "/beta.html");

		EditText urlText = (EditText) browser.findViewById(R.id.urlText);
		SuggestURLListView list = (SuggestURLListView) browser.findViewById(R.id.suggestURLListView);
		urlText.requestFocus();
		urlText.setText("alph");
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(base + "/alpha.html", list.getAdapter().getItem(0));
		File icon = Bookmark.getInstance().faviconPathOfURL(base + "/alpha.html");
		new FileOutputStream(icon).close();
		list.getAdapter().getView(0, null, list);
		assertEquals(0, openCount(icon));
		int fetched = requests.size();
		list.performItemClick(null, 0, 0);
		loadAndRender(activeTab(), base + "/alpha.html");
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(fetched + 1, requests.size());
	}
}
