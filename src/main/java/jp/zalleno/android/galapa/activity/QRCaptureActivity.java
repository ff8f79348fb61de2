package jp.zalleno.android.galapa.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import jp.zalleno.android.galapa.R;

/**
 * Shows the camera preview and decodes QR codes from its frames. A decoded code opens
 * QRResultActivity, whose result (the "url" extra) is passed back to the caller. When no camera
 * can be opened, the screen closes with result code 1.
 */
public class QRCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	static final int RESULT_NO_CAMERA = 1;
	private static final int INTENT_RESULT    = 1;

	private Camera _camera;
	private SurfaceHolder _holder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		SurfaceView surfaceView = (SurfaceView)findViewById(R.id.preview_view);
		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(this);
		// 2.x 端末ではカメラのプレビューにこの指定が要る
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			_camera = Camera.open();
		} catch (RuntimeException e) {
			// 他のアプリが使用中など
			_camera = null;
		}
		if (_camera == null) {
			setResult(RESULT_NO_CAMERA);
			finish();
			return;
		}
		// サーフェスが残っていればすぐにプレビューを始める。無ければ surfaceCreated で始める
		if (_holder != null) {
			startPreview();
		}
	}

	@Override
	public void onPause() {
		releaseCamera();
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		_holder = holder;
		if (_camera != null) {
			startPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		_holder = null;
	}

	private void startPreview() {
		try {
			_camera.setPreviewDisplay(_holder);
		} catch (IOException e) {
			releaseCamera();
			setResult(RESULT_NO_CAMERA);
			finish();
			return;
		}
		_camera.startPreview();
		_camera.setOneShotPreviewCallback(this);
	}

	private void releaseCamera() {
		if (_camera != null) {
			_camera.setPreviewCallback(null);
			_camera.stopPreview();
			_camera.release();
			_camera = null;
		}
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		// プレビューは NV21 なので先頭の幅×高さバイトがそのまま輝度になる
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		Result result;
		try {
			result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// 読めなければ次のフレームで再挑戦
			camera.setOneShotPreviewCallback(this);
			return;
		}
		camera.stopPreview();
		// 読み取った画像は半分の大きさのグレースケールで渡す
		Bitmap qrcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
		String text = result.getText();
		Intent intent = new Intent(this, QRResultActivity.class);
		intent.putExtra("qrcode", qrcode);
		intent.putExtra("result", text);
		if (text.regionMatches(true, 0, "http://", 0, 7) || text.regionMatches(true, 0, "https://", 0, 8)) {
			intent.putExtra("url", text);
		}
		startActivityForResult(intent, INTENT_RESULT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 結果画面の "url" をそのまま呼び出し元に返す
		if (requestCode == INTENT_RESULT) {
			setResult(resultCode, intent);
			finish();
		}
	}
}
