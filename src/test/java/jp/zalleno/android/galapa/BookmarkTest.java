package jp.zalleno.android.galapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.zalleno.android.galapa.activity.BookmarkActivity;
import jp.zalleno.android.galapa.activity.GalapaBrowser;
import jp.zalleno.android.galapa.activity.HistoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Bookmarks and history screens, sorting by drag, deleting a folder tree. */
public class BookmarkTest extends BrowserTestCase {

	private static <T extends Activity> T build(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.bookmarkListView);
	}

	/** Long-presses a row and picks an entry of its menu (0 open, 1 edit, 2 delete). */
	private static void longClick(Activity activity, int row, int which) {
		ListView list = list(activity);
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, row, row));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	/** Hands the child's result to the parent, which started it with request. */
	private static void passResult(Activity child, Activity parent, Intent request) {
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/**
	 * Hands the bookmark screen's result to the browser by the request code it started it with:
	 * receiveResult finds the code by the intent's filter, and the folder screen, started later with
	 * an intent for the same class, replaces that entry.
	 */
	private static void passResult(Activity child, GalapaBrowser browser, IntentForResult request) {
		browser.onActivityResult(request.requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static Bookmark.Item add(Bookmark.Folder parent, Bookmark.Item item, String title) {
		item.title = title;
		item.parentFolder = parent;
		if (item instanceof Bookmark.Link) {
			((Bookmark.Link) item).url = "http://127.0.0.1/" + title;
		}
		Bookmark.getInstance().add(item);
		Bookmark.Item[] items = Bookmark.getInstance().list(parent);
		return items[items.length - 1];
	}

	private static String titles(Bookmark.Folder folder) {
		StringBuilder sb = new StringBuilder();
		for (Bookmark.Item item : Bookmark.getInstance().list(folder)) {
			sb.append(item.title).append(' ');
		}
		return sb.toString().trim();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Presses the grabber of row from and lets go over row to. */
	private static void drag(ListView list, int from, int to) {
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(from);
		View grabber = row.findViewById(R.id.grabber);
		View target = list.getChildAt(to);
		float x = row.getLeft() + grabber.getLeft() + grabber.getWidth() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, row.getTop() + grabber.getTop() + grabber.getHeight() / 2f);
		touch(list, MotionEvent.ACTION_MOVE, x, target.getTop() + target.getHeight() / 2f);
		touch(list, MotionEvent.ACTION_UP, x, target.getTop() + target.getHeight() / 2f);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Add from the menu, then on the bookmark screen: new folder, edit and move, open a folder and a link. */
	@Test
	public void bookmarkAddedFromMenuIsMovedIntoNewFolderAndOpened() throws Exception {
		skipFirstRun();
		serveHtml("/a", "A", "a");
		serveHtml("/b", "B", "b");
		GalapaBrowser browser = start(base + "/a");
		loadAndRender(activeTab(), base + "/a");
		shadowOf(browser).clickMenuItem(R.string.add_bookmark);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("A", ((EditText) dialog.findViewById(R.id.addBookmarkTitleText)).getText().toString());
		dialog.findViewById(R.id.addBookmarkOKButton).performClick();

		browser.findViewById(R.id.bookmarkButton).performClick();
		IntentForResult toRoot = shadowOf(browser).getNextStartedActivityForResult();
		BookmarkActivity root = build(BookmarkActivity.class, toRoot.intent);
		shadowOf(root).clickMenuItem(R.string.new_folder);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.addFolderText)).setText("F");
		dialog.findViewById(R.id.addFolderOKButton).performClick();
		assertEquals("A F", titles(null));

		longClick(root, 1, 1);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.addBookmarkURLText)).setText(base + "/b");
		((Spinner) dialog.findViewById(R.id.addBookmarkFolderSpinner)).setSelection(1);
		dialog.findViewById(R.id.addBookmarkOKButton).performClick();
		assertEquals(2, list(root).getCount());

		list(root).performItemClick(null, 1, 1);
		Intent toFolder = shadowOf(root).getNextStartedActivityForResult().intent;
		BookmarkActivity folder = build(BookmarkActivity.class, toFolder);
		assertEquals("F", ((TextView) folder.findViewById(R.id.bookmarkTitle)).getText().toString());
		shadowOf(folder).clickMenuItem(R.string.new_folder);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.addFolderText)).setText("G");
		dialog.findViewById(R.id.addFolderOKButton).performClick();
		assertEquals("A G", titles((Bookmark.Folder) Bookmark.getInstance().list(null)[0]));

		// F may go neither into itself nor into G below it: only the top level is offered.
		longClick(root, 1, 1);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(1, ((Spinner) dialog.findViewById(R.id.addBookmarkFolderSpinner)).getCount());
		dialog.dismiss();

		list(folder).performItemClick(null, 0, 0);
		passResult(folder, root, toFolder);
		assertTrue(root.isFinishing());
		passResult(root, browser, toRoot);
		loadAndRender(activeTab(), base + "/b");
	}

	/** The history row lists entries under their date, a tap loads one, clear all keeps bookmarked favicons. */
	@Test
	public void historyRowListsByDateOpensEntryAndClears() throws Exception {
		skipFirstRun();
		serveHtml("/a", "A", "a");
		serveHtml("/b", "B", "b");
		GalapaBrowser browser = start(base + "/a");
		loadAndRender(activeTab(), base + "/a");
		type(browser, base + "/b");
		loadAndRender(activeTab(), base + "/b");

		browser.findViewById(R.id.bookmarkButton).performClick();
		IntentForResult toRoot = shadowOf(browser).getNextStartedActivityForResult();
		BookmarkActivity root = build(BookmarkActivity.class, toRoot.intent);
		list(root).performItemClick(null, 0, 0);
		Intent toHistory = shadowOf(root).getNextStartedActivityForResult().intent;
		HistoryActivity history = build(HistoryActivity.class, toHistory);
		ListView list = list(history);
		assertEquals(3, list.getCount());
		View header = list.getAdapter().getView(0, null, list);
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()),
				((TextView) header.findViewById(R.id.historyDate)).getText().toString());
		File icon = Bookmark.getInstance().faviconPathOfURL(base + "/b");
		new FileOutputStream(icon).close();
		assertEquals("B", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.bookmarkItemText)).getText().toString());
		assertEquals(0, openCount(icon));
		list.performItemClick(null, 2, 2);
		passResult(history, root, toHistory);
		passResult(root, browser, toRoot);
		loadAndRender(activeTab(), base + "/a");

		Bookmark.Link link = new Bookmark.Link();
		link.title = "A";
		link.url = base + "/a";
		Bookmark.getInstance().add(link);
		File kept = Bookmark.getInstance().faviconPathOfURL(base + "/a");
		File dropped = Bookmark.getInstance().faviconPathOfURL(base + "/b");
		new FileOutputStream(kept).close();
		new FileOutputStream(dropped).close();
		history = build(HistoryActivity.class, new Intent());
		history.findViewById(R.id.bookmarkDoneButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list(history).getCount());
		assertTrue(GlobalHistory.getInstance().getHistories().isEmpty());
		assertTrue(kept.exists());
		assertFalse(dropped.exists());
	}

	@Test
	public void draggingGrabberMovesBookmarkToDropRowUntilDone() throws Exception {
		skipFirstRun();
		start((String) null);
		for (String title : new String[] { "L0", "L1", "L2" }) {
			add(null, new Bookmark.Link(), title);
		}
		BookmarkActivity root = build(BookmarkActivity.class, new Intent());
		shadowOf(root).clickMenuItem(R.string.sort);
		drag(list(root), 1, 3);
		assertEquals("L1 L2 L0", titles(null));
		drag(list(root), 3, 1);
		assertEquals("L0 L1 L2", titles(null));

		View done = root.findViewById(R.id.bookmarkDoneButton);
		done.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, done.getVisibility());
		assertEquals(View.GONE, list(root).getChildAt(1).findViewById(R.id.grabber).getVisibility());
	}

	@Test
	public void deletingFolderDeletesEverythingBelowIt() throws Exception {
		skipFirstRun();
		start((String) null);
		Bookmark.Folder f = (Bookmark.Folder) add(null, new Bookmark.Folder(), "F");
		Bookmark.Folder g = (Bookmark.Folder) add(f, new Bookmark.Folder(), "G");
		add(g, new Bookmark.Link(), "L2");
		add(f, new Bookmark.Link(), "L1");
		add(null, new Bookmark.Link(), "L3");
		BookmarkActivity root = build(BookmarkActivity.class, new Intent());
		longClick(root, 1, 2);
		assertEquals(2, list(root).getCount());
		assertEquals(1, android.database.DatabaseUtils.queryNumEntries(GalapaBrowser.db, "bookmark"));
	}
}
