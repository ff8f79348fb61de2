package jp.zalleno.android.galapa.activity;

import android.app.Activity;

public class QRCaptureActivity extends Activity {
}
