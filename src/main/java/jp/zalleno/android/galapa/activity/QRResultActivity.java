/*
 * Shows a QR code bitmap, passed as the extra "qrcode", turned a quarter turn, beneath a dialog
 * whose message is the extra "result". When the extra "url" is present, OK returns it with
 * RESULT_OK, the same way HistoryActivity does. The other button only finishes.
 */
package jp.zalleno.android.galapa.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.widget.ImageView;

import jp.zalleno.android.galapa.R;

public class QRResultActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_result);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		Bitmap qrcode = (Bitmap)bundle.get("qrcode");
		final int w = qrcode.getWidth();
		final int h = qrcode.getHeight();
		// Width and height are swapped because the image is turned 90°.
		Bitmap rotatedQRCode = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rotatedQRCode);
		canvas.rotate(90f, 0f, 0f);
		// After the 90° turn about the origin, a point (x, y) lands at (−y, x). Drawing at y
		// offset −h therefore maps the w×h source exactly onto the h×w target.
		canvas.drawBitmap(qrcode, 0f, -h, null);
		ImageView imageView = (ImageView)findViewById(R.id.qrImageView);
		imageView.setImageBitmap(rotatedQRCode);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String url = (String)bundle.get("url");
		if (url != null) {
			builder.setTitle("サイトに移動しますか？");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.putExtra("url", url);
					setResult(RESULT_OK, intent);
					finish();
					dialog.dismiss();
				}
			});
		} else {
			builder.setTitle("有効なURLではありません");
		}
		builder.setMessage(bundle.getString("result"));
		// Without a URL, this is the only button and only closes.
		builder.setNegativeButton((url != null) ? "キャンセル" : "閉じる", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
