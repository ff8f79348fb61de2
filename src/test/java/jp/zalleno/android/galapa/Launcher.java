package jp.zalleno.android.galapa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import jp.zalleno.android.galapa.activity.GalapaBrowser;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host: `mvn test -Dtest=Launcher -Durl=URL` builds the real GalapaBrowser
 * with Robolectric, hands it a VIEW intent for URL (none without -Durl), plays the WebView's part
 * and prints what the window shows. Not a test: surefire runs only *Test classes unless asked.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends BrowserTestCase {
	@Test
	public void launch() throws Exception {
		String url = System.getProperty("url");
		if (url != null && url.isEmpty()) {
			url = null;
		}
		GalapaBrowser browser = start(url);
		idleUntil(() -> lastLoaded(activeTab()) != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		if (lastLoaded(activeTab()) != null) {
			render(activeTab());
		}
		settle();

		System.out.println("title bar : " + ((TextView) browser.findViewById(R.id.titleText)).getText());
		System.out.println("URL field : " + ((EditText) browser.findViewById(R.id.urlText)).getText());
		System.out.println("tabs      : " + TabManager.getInstance().size());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				System.out.println("dialog    : " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		System.out.println("HTML given to the WebView:");
		System.out.println(lastLoaded(activeTab()) == null ? "(none)" : lastLoaded(activeTab()).data);

		View window = browser.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/galapa.png");
		FileOutputStream fos = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("window    : " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}
}
