/*
 * Builds the identity that outgoing requests present to servers. rebuild() reads the carrier,
 * device user agent, sizes, encoding and optional device IDs from the default shared preferences,
 * writes back defaults for unset keys, and caches the results in fields. decorate() then stamps
 * each request with those cached values. The constructor loads the script text that getInjectJS
 * returns. rebuild must run before decorate or the getters, because it fills the user agent,
 * client header and header map they read.
 */
package jp.zalleno.android.galapa;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

public class RequestDecorator {

	private static final String DEFAULT_DEVICE = "DoCoMo/2.0 N09A3(c500;TB;W24H16)";
	private static final int DEFAULT_CARRIER = R.string.carrier_docomo;
	private static final int DEFAULT_CONTENT_SIZE = 125;
	private static final int DEFAULT_CHAR_SIZE = 100;
	private static final String DEFAULT_CHAR_ENCODING = "自動判別";

	/**
	 * Digit alphabet for encode62: index 0 to 61 is the digit value, so 10 maps to 'A' and 36 maps
	 * to 'a'.
	 */
	private static final String table62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private Context _context;
	/**
	 * Extra carrier headers that decorate adds; this is null when device IDs are not sent.
	 */
	private Map<String, String> _additionalHeader;
	private Carrier _carrierID;
	private String _galapaUA;
	/**
	 * Derived once per instance by rebuild; it is empty when ANDROID_ID is unavailable.
	 */
	private String _encid;
	private String _ua;
	private String _injectJS;
	private int _contentSize;
	private int _charSize;
	private String _charEncoding;
	/**
	 * Substituted for the NULLGWDOCOMO token in request URLs; it is null unless DoCoMo IDs are
	 * sent and a UID is stored.
	 */
	private String _docomoUID;

	public RequestDecorator(Context context) {
		_context = context;
		Resources res = context.getResources();
		try {
			// Reads the whole raw resource in one call sized by available(); if reading fails the
			// script stays null.
			InputStream is = res.openRawResource(R.raw.inject);
			byte[] buff = new byte[is.available()];
			is.read(buff);
			is.close();
			_injectJS = new String(buff);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void rebuild() {
		// Only the first rebuild derives the ID and the client header; later calls only reapply
		// preferences.
		if (_encid == null) {
			String andid = Settings.Secure.getString(
					_context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (andid != null) {
				// Splits the hex ANDROID_ID after its eighth character and turns each half into
				// six base-62 digits. The two are interleaved with the first half reversed, giving
				// twelve characters: id1[5], id2[0], id1[4], id2[1] and so on.
				String id1 = encode62(
						Long.parseLong(andid.substring(0, 8), 16), 6);
				String id2 = encode62(Long.parseLong(andid.substring(8), 16), 6);
				StringBuilder enc = new StringBuilder();
				for (int i = 0; i < 6; i++) {
					enc.append(id1.charAt(5 - i));
					enc.append(id2.charAt(i));
				}
				_encid = enc.toString();
			} else {
				_encid = "";
			}
			try {
				String version = _context.getPackageManager()
						.getPackageInfo(_context.getPackageName(),
								PackageManager.GET_ACTIVITIES).versionName;

				// The client header has the form
				// GalapaBrowser/versionName/id(Android/model/release); it stays null if the
				// package lookup fails.
				_galapaUA = new StringBuilder("GalapaBrowser/").append(version)
						.append('/').append(_encid).append("(Android/")
						.append(Build.MODEL).append('/')
						.append(Build.VERSION.RELEASE).append(')').toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// 設定の反映
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor prefEditor = pref.edit();
		String carrier = pref.getString("carrier", null);
		// A missing setting is filled with its default and committed, so later reads and the
		// preference screens see the same value.
		if (carrier == null) {
			carrier = _context.getString(DEFAULT_CARRIER);
			prefEditor.putString("carrier", carrier);
			prefEditor.commit();
		}
		// Carrier names are compared with string resources. The au and SoftBank device keys get no
		// default, unlike DoCoMo.
		if (carrier.equals(_context.getString(R.string.carrier_docomo))) {
			_carrierID = Carrier.DOCOMO;
			_ua = pref.getString("device_docomo", null);
			if (_ua == null) {
				_ua = DEFAULT_DEVICE;
				prefEditor.putString("device_docomo", _ua);
				prefEditor.commit();
			}
		} else if (carrier.equals(_context.getString(R.string.carrier_au))) {
			_carrierID = Carrier.AU;
			_ua = pref.getString("device_au", null);
		} else if (carrier.equals(_context
				.getString(R.string.carrier_softbank))) {
			_carrierID = Carrier.SOFTBANK;
			_ua = pref.getString("device_softbank", null);
		}

		// Sizes are stored as strings. A missing key parses as 0, which counts as unset and is
		// replaced by 125 for content and 100 for characters.
		_contentSize = Integer.parseInt(pref.getString("content_size", "0"));
		if (_contentSize == 0) {
			_contentSize = DEFAULT_CONTENT_SIZE;
			prefEditor.putString("content_size", String.valueOf(_contentSize));
			prefEditor.commit();
		}
		_charSize = Integer.parseInt(pref.getString("char_size", "0"));
		if (_charSize == 0) {
			_charSize = DEFAULT_CHAR_SIZE;
			prefEditor.putString("char_size", String.valueOf(_charSize));
			prefEditor.commit();
		}
		_charEncoding = pref.getString("char_encoding", null);
		if (_charEncoding == null) {
			_charEncoding = DEFAULT_CHAR_ENCODING;
			prefEditor.putString("char_encoding", _charEncoding);
			prefEditor.commit();
		}
		// The header map and UID are reset on every rebuild, so switching carrier or turning IDs
		// off drops stale values.
		_additionalHeader = new HashMap<String, String>();
		_docomoUID = null;
		boolean sendDeviceID = pref.getBoolean("send_device_id", false);
		if (sendDeviceID) {
			switch (_carrierID) {
			case DOCOMO: {
				String uid = pref.getString("docomo_imode_id", null);
				if (uid != null && uid.length() > 0) {
					_additionalHeader.put("x-dcmguid", uid);
				}
				// A UA ending in ')' gets its IDs inside the parentheses: with serial ABC and IC
				// serial 123, X(c500) becomes X(c500;serABC;icc123). Any other UA only gets the
				// serial appended as /serABC.
				char last= _ua.charAt(_ua.length()-1);
				if(last==')'){
					StringBuilder idString=new StringBuilder();
					String serial = pref.getString("docomo_device_serial", null);
					if (serial != null && serial.length() > 0) {
						idString.append(";ser").append(serial);
					}
					String ICSerial = pref.getString("docomo_foma_serial", null);
					if (ICSerial != null && ICSerial.length() > 0) {
						idString.append(";icc").append(ICSerial);
					}
					// If no ID was added, the UA is left exactly as configured.
					if(idString.length()>0){
						idString.insert(0,_ua.substring(0, _ua.length()-1));
						idString.append(')');
						_ua=idString.toString();
					}
				}else{
					String serial = pref.getString("docomo_device_serial", null);
					if (serial != null && serial.length() > 0) {
						_ua=new StringBuilder(_ua).append("/ser").append(serial).toString();
					}
				}
				_docomoUID = pref.getString("docomo_uid", null);
				break;
			}
			case AU: {
				String no = pref.getString("au_ez_serial", null);
				if (no != null && no.length() > 0) {
					_additionalHeader.put("X-Up-Subno", no);
				}
				break;
			}
			case SOFTBANK: {
				String uid = pref.getString("softbank_jphone_uid", null);
				if (uid != null && uid.length() > 0) {
					_additionalHeader.put("x-jphone-uid", uid);
				}
				String serial = pref.getString("softbank_device_serial", null);
				if (serial != null && serial.length() > 0) {
					// SoftBank UAs carry a run of x characters after /SN. That run is filled with
					// the serial, or removed together with /SN when no serial is set or IDs are
					// off.
					_ua = _ua.replace("xxxxxxxxxxxxxxx", serial);
				} else {
					_ua = _ua.replace("/SNxxxxxxxxxxxxxxx", "");
				}
			}
			}
		} else {
			// Null tells decorate to add no extra headers.
			_additionalHeader = null;
			if (_carrierID == Carrier.SOFTBANK) {
				_ua = _ua.replace("/SNxxxxxxxxxxxxxxx", "");
			}
		}
	}

	/**
	 * If the URL holds the gateway token and a UID is stored, the token is replaced; the cast
	 * requires the request to extend HttpRequestBase. Without a UID the token stays in the URL.
	 */
	public void decorate(HttpUriRequest request) {
		String path = request.getURI().toASCIIString();
		int gateway = path.indexOf("NULLGWDOCOMO");
		if (gateway != -1) {
			if (_docomoUID != null) {
				((HttpRequestBase) request).setURI(URI.create(path.replace("NULLGWDOCOMO", _docomoUID)));
			}
		}
		// setHeader replaces any existing User-Agent, while addHeader appends, so decorating one
		// request twice repeats the client and carrier headers.
		request.setHeader("User-Agent", _ua);
		request.addHeader("x-galapa-client", _galapaUA);
		if (_additionalHeader != null) {
			for (String key : _additionalHeader.keySet()) {
				request.addHeader(key, _additionalHeader.get(key));
			}
		}
	}

	/**
	 * Builds base-62 digits from the least significant end by prepending remainders, then
	 * left-pads with '0' up to upper digits. For example, 3845 gives 101, padded to 000101.
	 * Results longer than upper are not truncated.
	 */
	private static String encode62(long val, int upper) {
		StringBuilder sb = new StringBuilder();
		long num = val;
		while (num >= 62) {
			int rem = (int) (num % 62);
			char digit = table62.charAt(rem);
			sb.insert(0, digit);
			num /= 62;
		}
		char digit = table62.charAt((int) num);
		sb.insert(0, digit);
		for (int i = sb.length(); i < upper; i++) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	public Carrier getCarrierID() {
		return _carrierID;
	}

	public int getContentSize() {
		return _contentSize;
	}

	public int getCharSize() {
		return _charSize;
	}

	public String getCharEncoding() {
		return _charEncoding;
	}

	public String getInjectJS() {
		return _injectJS;
	}
}
