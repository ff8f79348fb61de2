/*
 * Drives the QR reader across three activities: the browser's menu starts the capture activity for
 * a result; the capture activity decodes camera preview frames and starts the result activity;
 * confirming there sends the URL back to the browser, which loads it. Robolectric does not carry
 * out these hand-offs, so the test builds each activity from the captured intent and passes each
 * result back up the chain with receiveResult. Frames are synthetic NV21 buffers with a ZXing code
 * drawn in their middle. A camera shadow whose open always throws covers the error path, which
 * ends in result code 1 and an alert in the browser.
 */
package jp.zalleno.android.galapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import jp.zalleno.android.galapa.activity.GalapaBrowser;
import jp.zalleno.android.galapa.activity.QRCaptureActivity;
import jp.zalleno.android.galapa.activity.QRResultActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** The QR reader, from the browser's menu to the decoded URL loading in the browser. */
public class QRReaderTest extends BrowserTestCase {
	/** A device whose camera cannot be opened (in use elsewhere, or none). */
	@Implements(Camera.class)
	public static class ShadowNoCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/** Opens the reader from the browser's menu and returns the intent the browser started. */
	private static ShadowActivity.IntentForResult openReader(GalapaBrowser browser) {
		shadowOf(browser).clickMenuItem(R.string.read_qr);
		ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
		// The intent is kept so that results can later be delivered against the same request.
		assertEquals(QRCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	/** An NV21 preview frame of width x height holding a QR code of text. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// Encoding at 200 by 200 gives a matrix of that size, so the frame must be at least 200 in
		// each dimension or the centring offsets go negative.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		// NV21 is a full-size luma plane followed by interleaved chroma at a quarter of that size,
		// hence width*height*3/2 bytes; 640x480 gives 460800.
		byte[] data = new byte[width * height * 3 / 2];
		// Luma 235 is white in video range and 16 (below) is black; chroma 128 means no colour.
		Arrays.fill(data, 0, width * height, (byte)235);
		Arrays.fill(data, width * height, data.length, (byte)128);
		int left = (width - matrix.getWidth()) / 2;
		int top = (height - matrix.getHeight()) / 2;
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				if (matrix.get(x, y)) {
					// Only dark modules are written; light ones keep the white background.
					data[(top + y) * width + left + x] = 16;
				}
			}
		}
		return data;
	}

	@Test
	public void decodedUrlLoadsInBrowser() throws Exception {
		skipFirstRun();
		serveHtml("/qr", "QR", "scanned");
		GalapaBrowser browser = start((String)null);
		ShadowActivity.IntentForResult reader = openReader(browser);

		ActivityController<QRCaptureActivity> controller = Robolectric.buildActivity(QRCaptureActivity.class, reader.intent).setup();
		QRCaptureActivity capture = controller.get();
		SurfaceView preview = (SurfaceView)capture.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// The fake holder does not call its callbacks itself, and the camera is opened and
			// previewing only after surfaceCreated, as the next asserts show.
			callback.surfaceCreated(holder);
		}
		// The camera is read from the private field so its shadow can feed preview frames.
		Field field = QRCaptureActivity.class.getDeclaredField("_camera");
		field.setAccessible(true);
		Camera camera = (Camera)field.get(capture);
		ShadowCamera shadowCamera = shadowOf(camera);
		assertTrue(shadowCamera.isPreviewing());
		assertEquals(holder, shadowCamera.getPreviewDisplay());

		// A blank frame decodes to nothing and the reader waits for the next one.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// All bytes 128 gives a flat grey image with no code in it.
		byte[] blank = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(blank, (byte)128);
		shadowCamera.invokePreviewCallback(blank);
		// No started activity means nothing was decoded.
		assertEquals(null, shadowOf(capture).getNextStartedActivityForResult());

		String url = base + "/qr?a=1";
		shadowCamera.invokePreviewCallback(frame(url, size.width, size.height));
		ShadowActivity.IntentForResult shown = shadowOf(capture).getNextStartedActivityForResult();
		assertEquals(QRResultActivity.class.getName(), shown.intent.getComponent().getClassName());
		assertEquals(url, shown.intent.getStringExtra("result"));
		assertEquals(url, shown.intent.getStringExtra("url"));
		Bitmap qrcode = shown.intent.getParcelableExtra("qrcode");
		// The attached bitmap is half the preview size in each dimension.
		assertEquals(size.width / 2, qrcode.getWidth());
		assertEquals(size.height / 2, qrcode.getHeight());

		QRResultActivity result = Robolectric.buildActivity(QRResultActivity.class, shown.intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's follow-up work run before the result code is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());

		// The result activity's own result intent is handed back to the capture activity, which
		// then finishes.
		shadowOf(capture).receiveResult(shown.intent, Activity.RESULT_OK, shadowOf(result).getResultIntent());
		assertTrue(capture.isFinishing());
		// Pausing is what releases the camera.
		controller.pause();
		assertTrue(shadowCamera.isReleased());
		shadowOf(browser).receiveResult(reader.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertTrue(loadAndRender(activeTab(), url).contains("scanned"));
		// The query string reached the server unchanged.
		assertNotNull(lastRequest("/qr?a=1"));
	}

	@Test
	@Config(shadows = ShadowNoCamera.class)
	public void noCameraShowsError() throws Exception {
		skipFirstRun();
		GalapaBrowser browser = start((String)null);
		ShadowActivity.IntentForResult reader = openReader(browser);
		QRCaptureActivity capture = Robolectric.buildActivity(QRCaptureActivity.class, reader.intent).setup().get();
		assertTrue(capture.isFinishing());
		// Without a camera, the capture activity finishes at once with result code 1.
		assertEquals(1, shadowOf(capture).getResultCode());

		// The browser turns that code into an error dialog.
		shadowOf(browser).receiveResult(reader.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("カメラを取得出来ません", shadowOf(dialog).getMessage().toString());
	}
}
