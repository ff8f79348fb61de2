// Stand-in for the ad library (jp.maru.android.adynamic): shows a plain view, fetches no ads.
package jp.maru.android.adynamic;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the ad library that GalapaBrowser shows at the bottom of its window. No ad
 * service can be had here, so this fetches nothing: it holds the provider URL that the app sets
 * and hands out one plain view that marks where the ad would be.
 */
public class AD {
	public static String ADPROVIDER_URL;

	private TextView _view;

	public AD(Context context) {
		_view = new TextView(context);
		_view.setText("AD");
		_view.setGravity(Gravity.CENTER);
		_view.setTextColor(Color.WHITE);
		_view.setBackgroundColor(Color.DKGRAY);
	}

	public View getADView() {
		return _view;
	}

	public void destroy() {
		_view = null;
	}
}
