/*
 * Drives the settings screen through Robolectric and checks that each chosen value changes the
 * browser's next request or its rendering. openSettings clicks the menu item, keeps the launched
 * intent in _started and builds ConfigureActivity from it. choose applies a value as the user
 * would, and returnAndAwait hands RESULT_OK back on that same intent and waits for a fresh
 * request. So every returnAndAwait must follow an openSettings, and shown reads which preferences
 * the device category currently holds.
 */
package jp.zalleno.android.galapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.zalleno.android.galapa.activity.ConfigureActivity;
import jp.zalleno.android.galapa.activity.GalapaBrowser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Settings (carrier, device, IDs, sizes, encoding, vibration) chosen in ConfigureActivity, opened from the browser's menu, shape the next request. */
public class SettingsTest extends BrowserTestCase {
	private GalapaBrowser _browser;
	/**
	 * Shared between openSettings and returnAndAwait; each reopening overwrites it, so the result
	 * always goes back against the latest launch.
	 */
	private ShadowActivity.IntentForResult _started;

	private ConfigureActivity openSettings() {
		shadowOf(_browser).clickMenuItem(R.string.configuration);
		_started = shadowOf(_browser).getNextStartedActivityForResult();
		return Robolectric.buildActivity(ConfigureActivity.class, _started.intent).setup().get();
	}

	/** As a click or a dialog's OK does: the change listener first, then the stored value. */
	private static void choose(ConfigureActivity config, String key, Object value) {
		Preference pref = config.findPreference(key);
		Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
		// A listener that returns false vetoes the change, so the stored value stays as it was.
		// Running the listener first is what adds or removes the ID fields that shown then sees.
		if (listener != null && !listener.onPreferenceChange(pref, value)) {
			return;
		}
		// The value's type must match the preference: a String for list and text fields, a Boolean
		// for checkboxes; otherwise the cast throws ClassCastException.
		if (pref instanceof ListPreference) {
			((ListPreference) pref).setValue((String) value);
		} else if (pref instanceof CheckBoxPreference) {
			((CheckBoxPreference) pref).setChecked((Boolean) value);
		} else {
			((EditTextPreference) pref).setText((String) value);
		}
	}

	/** Back in the browser; returns the next request to path, which the reload or a typed URL sends. */
	private Request returnAndAwait(String path, Runnable load) {
		// Counted before the result is delivered, so a request sent while receiveResult runs still
		// counts as new.
		int before = requests.size();
		shadowOf(_browser).receiveResult(_started.intent, Activity.RESULT_OK, null);
		if (load != null) {
			load.run();
		}
		// Waits for at least one request beyond the count; lastRequest then picks the latest one
		// to path.
		idleUntil(() -> requests.size() > before);
		return lastRequest(path);
	}

	private static List<String> shown(ConfigureActivity config) {
		// Only this category's children are listed, in their order, so the assertions check both
		// which fields show and where they sit.
		PreferenceCategory category = (PreferenceCategory) config.findPreference("category_device");
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < category.getPreferenceCount(); i++) {
			keys.add(category.getPreference(i).getKey());
		}
		return keys;
	}

	@Test
	public void chosenCarrierDeviceAndIdsReachTheNextRequest() throws Exception {
		serveHtml("/page", "Page", "hi");
		skipFirstRun();
		_browser = start(base + "/page");
		loadAndRender(activeTab(), base + "/page");
		// No setting has been chosen yet, so this is the default docomo device, whose summary
		// reads N-09A.
		assertEquals("DoCoMo/2.0 N09A3(c500;TB;W24H16)", lastRequest("/page").headers.getFirst("User-Agent"));

		// docomo: its device list only; its ID fields only once send_device_id is checked.
		ConfigureActivity config = openSettings();
		assertEquals(Arrays.asList("device_docomo", "send_device_id"), shown(config));
		assertEquals("N-09A", config.findPreference("device_docomo").getSummary().toString());
		assertEquals("大", config.findPreference("content_size").getSummary().toString());
		choose(config, "device_docomo", "DoCoMo/2.0 P07A3(c500;TB;W24H15)");
		choose(config, "send_device_id", true);
		assertEquals(Arrays.asList("device_docomo", "send_device_id", "docomo_imode_id", "docomo_device_serial",
				"docomo_foma_serial", "docomo_uid"), shown(config));
		choose(config, "docomo_imode_id", "GUID1");
		choose(config, "docomo_device_serial", "SER1");
		choose(config, "docomo_foma_serial", "ICC1");
		choose(config, "content_size", "100");
		choose(config, "char_size", "150");
		assertEquals("P-07A", config.findPreference("device_docomo").getSummary().toString());
		Request req = returnAndAwait("/page", null);
		// The chosen device string gains ";serSER1;iccICC1" inside its parentheses from the two
		// serial fields. docomo_imode_id travels separately as x-dcmguid.
		assertEquals("DoCoMo/2.0 P07A3(c500;TB;W24H15;serSER1;iccICC1)", req.headers.getFirst("User-Agent"));
		assertEquals("GUID1", req.headers.getFirst("x-dcmguid"));
		assertEquals(true, loadAndRender(activeTab(), base + "/page").contains("target-densitydpi=170"));
		assertEquals(200, activeTab().getWebView().getSettings().getTextZoom());

		// SoftBank: switching carrier swaps the device list and the ID fields.
		config = openSettings();
		choose(config, "carrier", "SoftBank");
		assertEquals("SoftBank", config.findPreference("carrier").getSummary().toString());
		assertEquals(Arrays.asList("device_softbank", "send_device_id", "softbank_jphone_uid", "softbank_device_serial"),
				shown(config));
		choose(config, "device_softbank", "SoftBank/1.0/931SH/SHJ001/SNxxxxxxxxxxxxxxx Browser/NetFront/3.5 Profile/MIDP-2.0 Configuration/CLDC-1.1");
		choose(config, "softbank_jphone_uid", "SBUID");
		choose(config, "softbank_device_serial", "123456789012345");
		choose(config, "char_encoding", "EUC-JP");
		req = returnAndAwait("/page", null);
		// The placeholder run after "SN" in the chosen device string is replaced by the 15-digit
		// softbank_device_serial.
		assertEquals("SoftBank/1.0/931SH/SHJ001/SN123456789012345 Browser/NetFront/3.5 Profile/MIDP-2.0 Configuration/CLDC-1.1",
				req.headers.getFirst("User-Agent"));
		assertEquals("SBUID", req.headers.getFirst("x-jphone-uid"));
		// The docomo GUID is still stored but no longer sent once the carrier is SoftBank.
		assertNull(req.headers.getFirst("x-dcmguid"));
		loadAndRender(activeTab(), base + "/page");
		assertEquals("EUC-JP", activeTab().getLastEncoding());

		// au, reopened: the stored carrier decides what shows; unchecking hides the ID fields again.
		config = openSettings();
		choose(config, "carrier", "au");
		assertEquals(Arrays.asList("device_au", "send_device_id", "au_ez_serial"), shown(config));
		choose(config, "au_ez_serial", "EZ1");
		req = returnAndAwait("/page", null);
		// device_au was never chosen, so this is the au default device string.
		assertEquals("KDDI-SN3O UP.Browser/6.2.0.7.3.129 (GUI) MMP/2.0", req.headers.getFirst("User-Agent"));
		assertEquals("EZ1", req.headers.getFirst("X-Up-Subno"));
		loadAndRender(activeTab(), base + "/page");
		config = openSettings();
		assertEquals(Arrays.asList("device_au", "send_device_id", "au_ez_serial"), shown(config));
		choose(config, "send_device_id", false);
		assertEquals(Arrays.asList("device_au", "send_device_id"), shown(config));
		choose(config, "enable_vibration", true);
		req = returnAndAwait("/page", null);
		// au_ez_serial is still stored, but unchecking send_device_id stops it being sent.
		assertNull(req.headers.getFirst("X-Up-Subno"));
		loadAndRender(activeTab(), base + "/page");
		_browser.findViewById(R.id.reloadButton).performClick();
		assertEquals(50, shadowOf((Vibrator) _browser.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// The privacy policy opens in whichever app views it.
		shadowOf(_browser.getApplication()).checkActivities(true);
		// Uses the ConfigureActivity from the last openSettings, which is still usable after the
		// browser received its result.
		Preference policy = config.findPreference("privacy_policy");
		policy.getOnPreferenceClickListener().onPreferenceClick(policy);
		assertEquals("https://www.app-vendor.example/privacy/policy/", shadowOf(config).getNextStartedActivity().getDataString());
	}

	@Test
	public void docomoUidReplacesNullGwOnlyWhileIdsAreSent() throws Exception {
		serveHtml("/gw", "Gateway", "hi");
		skipFirstRun();
		// A null start URL loads no page; each request here comes from the typed URL that
		// returnAndAwait runs after the result.
		_browser = start((String) null);
		Runnable type = () -> type(_browser, base + "/gw?uid=NULLGWDOCOMO");

		ConfigureActivity config = openSettings();
		choose(config, "device_docomo", "DoCoMo/1.0/N506i/c20/TB/W20H11");
		choose(config, "send_device_id", true);
		choose(config, "docomo_device_serial", "SER2");
		choose(config, "docomo_uid", "UID9");
		Request req = returnAndAwait("/gw", type);
		// With IDs sent, the NULLGWDOCOMO placeholder in the query is replaced by docomo_uid,
		// giving uid=UID9.
		assertEquals("/gw?uid=UID9", req.uri);
		// This DoCoMo/1.0 device string has no parentheses, so the serial is appended as
		// "/serSER2".
		assertEquals("DoCoMo/1.0/N506i/c20/TB/W20H11/serSER2", req.headers.getFirst("User-Agent"));
		loadAndRender(activeTab(), base + "/gw?uid=UID9");

		config = openSettings();
		choose(config, "send_device_id", false);
		req = returnAndAwait("/gw", type);
		// Once IDs are off, the typed placeholder reaches the server unchanged.
		assertEquals("/gw?uid=NULLGWDOCOMO", req.uri);
	}
}
