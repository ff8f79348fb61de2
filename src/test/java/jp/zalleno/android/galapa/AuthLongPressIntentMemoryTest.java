package jp.zalleno.android.galapa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.zalleno.android.galapa.activity.GalapaBrowser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

/** Basic auth, long-press menus, links from other apps, low memory. */
public class AuthLongPressIntentMemoryTest extends BrowserTestCase {

	/** Waits for a dialog newer than the one shown before. */
	private static AlertDialog nextDialog(Runnable action) {
		android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
		action.run();
		idleUntil(() -> ShadowAlertDialog.getLatestDialog() != before);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private String page(String path) {
		serveHtml(path, path, "page " + path);
		return base + path;
	}

	@Test
	public void basicAuthAsksRealmThenRetriesOrShows401() throws Exception {
		CountDownLatch clicked = new CountDownLatch(1);
		server.createContext("/secret", exchange -> {
			record(exchange);
			boolean ok = "Basic Z2FsYXBhOnB3".equals(exchange.getRequestHeaders().getFirst("Authorization"));
			try {
				// The retry must not hold up the click on the UI thread.
				ok = ok && clicked.await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] body = ("<html><head><title>" + (ok ? "inside" : "401") + "</title></head><body>" + (ok ? "welcome" : "denied") + "</body></html>").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			if (!ok) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Galapa Area\"");
			}
			exchange.sendResponseHeaders(ok ? 200 : 401, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		skipFirstRun();
		GalapaBrowser browser = start((String) null);
		Tab tab = activeTab();

		AlertDialog dialog = nextDialog(() -> type(browser, base + "/secret"));
		assertEquals("Galapa Area", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(loadAndRender(tab, base + "/secret").contains("denied"));

		dialog = nextDialog(() -> type(browser, base + "/secret"));
		((EditText) dialog.findViewById(R.id.authId)).setText("galapa");
		((EditText) dialog.findViewById(R.id.authPassword)).setText("pw");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		clicked.countDown();
		idleUntil(() -> lastLoaded(tab).data.contains("welcome"));
		render(tab);
		assertEquals("inside", tab.getTitle());
	}

	private static AlertDialog longPress(GalapaBrowser browser, int type, String extra, int arrayId) {
		WebView view = activeTab().getWebView();
		shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		// Robolectric's WebView hands performLongClick to its stub provider, so the listener is called here.
		AlertDialog dialog = nextDialog(() -> shadowOf(view).getOnLongClickListener().onLongClick(view));
		assertEquals(extra, shadowOf(dialog).getTitle().toString());
		assertArrayEquals(browser.getResources().getStringArray(arrayId), shadowOf(dialog).getItems());
		return dialog;
	}

	/** Clicks item which of the menu for (type, extra) and returns the activity it started, if any. */
	private static Intent pick(GalapaBrowser browser, int type, String extra, int arrayId, int which) {
		shadowOf(longPress(browser, type, extra, arrayId)).clickOnItem(which);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shadowOf(browser).getNextStartedActivity();
	}

	@Test
	public void longPressMenusDoWhatTheirItemsSay() throws Exception {
		byte[] png = Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath());
		serve("/img.png", 200, "image/png", png);
		String img = base + "/img.png";
		String link = page("/next");
		skipFirstRun();
		GalapaBrowser browser = start((String) null);
		Tab first = activeTab();
		type(browser, page("/top"));
		loadAndRender(first, base + "/top");
		ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);

		// Copy items of all four menus.
		Object[][] copies = {
			{ HitTestResult.IMAGE_TYPE, img, R.array.longclick_image, 2 },
			{ HitTestResult.PHONE_TYPE, "0312345678", R.array.longclick_phone, 1 },
			{ HitTestResult.EMAIL_TYPE, "galapa@example.com", R.array.longclick_email, 1 },
			{ HitTestResult.SRC_ANCHOR_TYPE, link, R.array.longclick_anchor, 3 },
		};
		for (Object[] c : copies) {
			pick(browser, (Integer) c[0], (String) c[1], (Integer) c[2], (Integer) c[3]);
			assertEquals(c[1], clipboard.getText().toString());
		}

		// Hand-offs to other apps.
		Intent call = pick(browser, HitTestResult.PHONE_TYPE, "0312345678", R.array.longclick_phone, 0);
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:0312345678", call.getDataString());
		Intent mail = pick(browser, HitTestResult.EMAIL_TYPE, "galapa@example.com", R.array.longclick_email, 0);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:galapa@example.com", mail.getDataString());
		Intent other = pick(browser, HitTestResult.SRC_ANCHOR_TYPE, link, R.array.longclick_anchor, 1);
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals(link, other.getDataString());

		// Open in this tab: the image, then the link.
		pick(browser, HitTestResult.IMAGE_TYPE, img, R.array.longclick_image, 1);
		assertTrue(loadAndRender(first, img).contains("<img src='" + img + "'"));
		pick(browser, HitTestResult.SRC_ANCHOR_TYPE, link, R.array.longclick_anchor, 2);
		assertTrue(loadAndRender(first, link).contains("page /next"));

		// Open in a new tab.
		pick(browser, HitTestResult.SRC_ANCHOR_TYPE, base + "/top", R.array.longclick_anchor, 0);
		Tab second = activeTab();
		assertNotSame(first, second);
		assertEquals(2, TabManager.getInstance().size());
		assertTrue(loadAndRender(second, base + "/top").contains("page /top"));

		// Save image: file, media entry, notification.
		// Robolectric's FakeMediaProvider refuses _data as MediaProvider does for apps targeting 29+;
		// this app targets 10, where it is taken. Without a provider the insert is only recorded.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		NotificationManager nm = (NotificationManager) browser.getSystemService(Context.NOTIFICATION_SERVICE);
		pick(browser, HitTestResult.IMAGE_TYPE, img, R.array.longclick_image, 0);
		idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
		assertEquals("画像のダウンロードが完了しました", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "galapabrowser").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));
		assertArrayEquals(png, Files.readAllBytes(saved[0].toPath()));
		android.content.ContentValues values = shadowOf(browser.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(saved[0].getPath(), values.getAsString(MediaStore.Images.Media.DATA));
		assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertNull(shadowOf(browser).getNextStartedActivity());
	}

	@Test
	public void outsideLinksOpenInNewTabsOtherSchemesGoToOtherApps() throws Exception {
		String outside = page("/outside");
		String second = page("/second");
		skipFirstRun();
		ActivityController<GalapaBrowser> controller = Robolectric.buildActivity(GalapaBrowser.class,
			new Intent(Intent.ACTION_VIEW, Uri.parse(outside.replace("http://", "galapa://")))).setup();
		GalapaBrowser browser = controller.get();
		assertEquals(2, TabManager.getInstance().size());
		Tab tab = activeTab();
		assertTrue(loadAndRender(tab, outside).contains("page /outside"));

		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(second.replace("http://", "galapa://"))));
		assertEquals(3, TabManager.getInstance().size());
		assertNotSame(tab, activeTab());
		assertTrue(loadAndRender(activeTab(), second).contains("page /second"));

		type(browser, "mailto:galapa@example.com");
		Intent mail = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:galapa@example.com", mail.getDataString());
		type(browser, base + "/song.mp3");
		Intent song = shadowOf(browser).getNextStartedActivity();
		assertEquals(base + "/song.mp3", song.getDataString());
		assertEquals("audio/*", song.getType());
		assertNull(lastRequest("/song.mp3"));
	}

	@Test
	public void lowMemoryDropsCacheAndReleasesOldestInactiveWebView() throws Exception {
		String one = page("/one");
		String two = page("/two");
		skipFirstRun();
		ActivityController<GalapaBrowser> controller = Robolectric.buildActivity(GalapaBrowser.class, new Intent(Intent.ACTION_MAIN)).setup();
		GalapaBrowser browser = controller.get();
		Tab old = activeTab();
		type(browser, one);
		loadAndRender(old, one);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(two.replace("http://", "galapa://"))));
		Tab active = activeTab();
		loadAndRender(active, two);
		WebView oldView = old.getWebView();
		WebView activeView = active.getWebView();
		assertTrue(old.getHistoryManager().getCurrentHistory().getText().contains("page /one"));

		browser.onLowMemory();
		assertNull(old.getHistoryManager().getCurrentHistory().getText());
		assertNull(active.getHistoryManager().getCurrentHistory().getText());
		assertNotSame(oldView, old.getWebView());
		assertSame(activeView, active.getWebView());
	}
}
