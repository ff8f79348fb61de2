/*
 * Exercises the URL field's search mode and the suggestion list beneath it against a search stub
 * that is started before each test and stopped after it. Searching loads the page the stub
 * returns. Typing a word then asks for suggestions, which arrive off the main thread, so the test
 * waits for them with idleUntil. Tapping a suggestion searches again, and the stub's count shows
 * the second request.
 */
package jp.zalleno.android.galapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.zalleno.android.galapa.activity.GalapaBrowser;
import jp.zalleno.android.galapa.view.GoogleListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import searchstub.SearchServer;

public class SearchTest extends BrowserTestCase {
	/**
	 * This is the URL the app must build from the typed word: ie=Shift_JIS, with the query
	 * percent-encoded in that charset.
	 */
	private static final String SEARCH_URL = "http://www.google.co.jp/search?hl=ja&ie=Shift_JIS&q=%82%A0%82%A2%82%A4";

	private SearchServer stub;

	@Before
	public void startStub() throws Exception {
		// A new stub per test means its counts cover only that test's searches.
		stub = SearchServer.start(80);
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Search mode, a Japanese query searched in Shift_JIS, then suggested with its count; a tap searches it again. */
	@Test
	public void searchThenSuggestAndTap() throws Exception {
		skipFirstRun();
		GalapaBrowser browser = start((String)null);
		EditText urlText = (EditText)browser.findViewById(R.id.urlText);
		GoogleListView list = (GoogleListView)browser.findViewById(R.id.googleListView);

		shadowOf(browser).clickMenuItem(R.string.search_google);
		settle();
		urlText.setText("あいう");
		assertEquals(View.VISIBLE, list.getVisibility());
		urlText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		String data = loadAndRender(activeTab(), SEARCH_URL);
		assertEquals(1, stub.count("あいう"));
		assertTrue(data, data.contains("<b>あいう</b>"));
		assertEquals(View.GONE, list.getVisibility());

		// The search key brings search mode back after the first search has hidden the list.
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		settle();
		// A word cleared at once leaves no suggestions behind.
		list.update("あ");
		list.update("");
		settle();
		assertEquals(0, list.getAdapter().getCount());
		urlText.setText("あ");
		// Suggestions come from another thread, so the adapter is polled until its single row
		// arrives.
		idleUntil(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("あいう", ((TextView)row.findViewById(R.id.googleItemText1)).getText().toString());
		assertEquals("1件", ((TextView)row.findViewById(R.id.googleItemText2)).getText().toString());

		ShadowWebView.LoadDataWithBaseURL before = lastLoaded(activeTab());
		list.performItemClick(row, 0, 0);
		// The same URL loads again, so the new load is recognised by object identity rather than
		// by its URL.
		idleUntil(() -> lastLoaded(activeTab()) != before);
		assertEquals(SEARCH_URL, lastLoaded(activeTab()).baseUrl);
		assertEquals(2, stub.count("あいう"));
	}
}
