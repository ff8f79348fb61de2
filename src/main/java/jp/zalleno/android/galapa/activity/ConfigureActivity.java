/*
 * Builds the settings screen from R.xml.configure and keeps each preference's summary showing its
 * current value or the label of its entry. The carrier list decides which device list appears in
 * "category_device". When "send_device_id" is checked, the carrier also decides which identifier
 * text fields appear. Preferences are detached and re-attached rather than recreated, so the
 * activity keeps a reference to each optional one, taken in onCreate before
 * changeCarrierPreference first runs. changeCarrierPreference always ends by calling
 * changeSendDeviceIDPreference, so both groups are rebuilt together.
 */
package jp.zalleno.android.galapa.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import jp.zalleno.android.galapa.R;

public class ConfigureActivity extends PreferenceActivity {
	/**
	 * Fallback values that are written into the au and SoftBank device lists when nothing has been
	 * stored yet.
	 */
	private static final String DEFAULT_AU_DEVICE = "KDDI-SN3O UP.Browser/6.2.0.7.3.129 (GUI) MMP/2.0";
	private static final String DEFAULT_SB_DEVICE = "SoftBank/1.0/942P/PJP10/SNxxxxxxxxxxxxxxx Browser/NetFront/3.4 Profile/MIDP-2.0 Configuration/CLDC-1.1";
	
	/**
	 * Both listeners keep no state, so one shared instance serves every preference they are
	 * attached to.
	 */
	private static final Preference.OnPreferenceChangeListener summaryValueListener = new SummaryValueSetListener();
	private static final Preference.OnPreferenceChangeListener summaryKeyListener   = new SummaryKeySetListener();
	
	private ListPreference _carrierPref;
	private ListPreference _deviceDocomoPref;
	private ListPreference _deviceAuPref;
	private ListPreference _deviceSoftbankPref;
	
	private CheckBoxPreference _sendDeviceIdPref;
	
	private EditTextPreference _docomoImodeId;
	private EditTextPreference _docomoDeviceSerial;
	private EditTextPreference _docomoFomaSerial;
	private EditTextPreference _docomoUID;
	
	private EditTextPreference _auEZSerial;
	
	private EditTextPreference _softbankJphoneUID;
	private EditTextPreference _softbankDeviceSerial;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.configure);
        
        // NOTE: 配下のSummary
        _deviceDocomoPref = (ListPreference)findPreference("device_docomo");
        // A null default means no value is written when none is stored.
        procSummaryByValue(_deviceDocomoPref, null);
        
        _deviceAuPref = (ListPreference)findPreference("device_au");
        procSummaryByValue(_deviceAuPref, DEFAULT_AU_DEVICE);
        
        _deviceSoftbankPref = (ListPreference)findPreference("device_softbank");
        procSummaryByValue(_deviceSoftbankPref, DEFAULT_SB_DEVICE);
 
        _sendDeviceIdPref = (CheckBoxPreference)findPreference("send_device_id");
        
        // docomo
    	_docomoImodeId = (EditTextPreference)findPreference("docomo_imode_id");
        procSummary(_docomoImodeId);
        
        _docomoDeviceSerial = (EditTextPreference)findPreference("docomo_device_serial");
        procSummary(_docomoDeviceSerial);

        _docomoFomaSerial = (EditTextPreference)findPreference("docomo_foma_serial");
        procSummary(_docomoFomaSerial);
        
        _docomoUID = (EditTextPreference)findPreference("docomo_uid");
        procSummary(_docomoUID);

        // au
        _auEZSerial  = (EditTextPreference)findPreference("au_ez_serial");
        procSummary(_auEZSerial);
        
        // SoftBank
        _softbankJphoneUID = (EditTextPreference)findPreference("softbank_jphone_uid");
        procSummary(_softbankJphoneUID);
        
        _softbankDeviceSerial = (EditTextPreference)findPreference("softbank_device_serial");
        procSummary(_softbankDeviceSerial);
        
        
        _carrierPref = (ListPreference)findPreference("carrier");
        // The carrier summary shows the raw stored value, not an entry label.
        _carrierPref.setSummary(_carrierPref.getValue());
        _carrierPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The listener runs before the new value is stored, so newValue is passed on
				// rather than read back from the preference.
				preference.setSummary((String)newValue);
				changeCarrierPreference((String)newValue);
				return true;
			}
        });
        // Sets up the initial layout of the device category from the stored carrier.
        changeCarrierPreference(_carrierPref.getValue());
        
        _sendDeviceIdPref = (CheckBoxPreference)findPreference("send_device_id");
        _sendDeviceIdPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Combines the current carrier with the new checkbox state, since the checkbox
				// itself is not yet updated.
				changeSendDeviceIDPreference(_carrierPref.getValue(), (Boolean)newValue);
				return true;
			}
        });
        
        // Content-Specific
        ListPreference size = (ListPreference)findPreference("content_size");
        procSummaryByValue(size, null);

        ListPreference charSize = (ListPreference)findPreference("char_size");
        procSummaryByValue(charSize, null);
        
        ListPreference charEncoding = (ListPreference)findPreference("char_encoding");
        // The encoding summary shows the value itself rather than a shortened entry label.
        procSummary(charEncoding);
        
        Preference pref = findPreference("privacy_policy");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String url = "https://www.app-vendor.example/privacy/policy/";
                Uri uri = Uri.parse(url);
            	Intent i = new Intent(Intent.ACTION_VIEW, uri);
            	// Names the stock browser activity; where that app is missing, the system picks a
            	// handler.
            	i.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            	try {
            		startActivity(i);
            	} catch (ActivityNotFoundException e) {
            		i.setComponent(null);
            		startActivity(i);
            	}
            	return true;
			}
        });
    }
    
    private void changeCarrierPreference(String value) {
		final PreferenceCategory category = (PreferenceCategory)findPreference("category_device");

		// All three device lists are removed first, so at most one remains after switching; an
		// unrecognised carrier value leaves none.
		category.removePreference(_deviceDocomoPref);
		category.removePreference(_deviceAuPref);
		category.removePreference(_deviceSoftbankPref);
		
		if (value.equals(getString(R.string.carrier_docomo))) {
			category.addPreference(_deviceDocomoPref);
		} else if (value.equals(getString(R.string.carrier_au))) {
			category.addPreference(_deviceAuPref);
		} else if (value.equals(getString(R.string.carrier_softbank))) {
			category.addPreference(_deviceSoftbankPref);
		}
		
		// The identifier fields depend on the carrier too, so they are rebuilt with the checkbox's
		// current state.
		changeSendDeviceIDPreference(value, _sendDeviceIdPref.isChecked());
    }
    
    private void changeSendDeviceIDPreference(String carrier, boolean isSend) {
		final PreferenceCategory category = (PreferenceCategory)findPreference("category_device");
    	category.removePreference(_docomoImodeId);
    	category.removePreference(_docomoDeviceSerial);
    	category.removePreference(_docomoFomaSerial);
    	category.removePreference(_docomoUID);
    	category.removePreference(_auEZSerial);
    	category.removePreference(_softbankJphoneUID);
    	category.removePreference(_softbankDeviceSerial);
    	
    	// When unchecked, every identifier field stays removed whatever the carrier is.
    	if (isSend) {
			if (carrier.equals(getString(R.string.carrier_docomo))) {
		    	category.addPreference(_docomoImodeId);
		    	category.addPreference(_docomoDeviceSerial);
		    	category.addPreference(_docomoFomaSerial);
		    	category.addPreference(_docomoUID);
			} else if (carrier.equals(getString(R.string.carrier_au))) {
		    	category.addPreference(_auEZSerial);
			} else if (carrier.equals(getString(R.string.carrier_softbank))) {
		    	category.addPreference(_softbankJphoneUID);
		    	category.addPreference(_softbankDeviceSerial);
			}
    	}
    }
    
    /**
     * Attaches the listener that shows raw values, then sets the first summary from the stored
     * text or list value; other preference types get only the listener.
     */
    private void procSummary(Preference preference) {
    	preference.setOnPreferenceChangeListener(summaryValueListener);
    	if (preference instanceof EditTextPreference) {
	        preference.setSummary(((EditTextPreference)preference).getText());    		
    	} else if (preference instanceof ListPreference) {
	        preference.setSummary(((ListPreference)preference).getValue());
    	}
    }
    
    private void procSummaryByValue(ListPreference preference, String def) {
    	preference.setOnPreferenceChangeListener(summaryKeyListener);
    	String value = preference.getValue();
    	// When nothing is stored, the default is saved to the preference and also used for the
    	// summary.
    	if (value == null) {
    		preference.setValue(def);
    		value = def;
    	}
    	// Reuses the listener to compute the first summary, so the first display matches what
    	// later changes show.
    	summaryKeyListener.onPreferenceChange(preference, value);
    }
    
    // shows the new value itself as the summary
	private static class SummaryValueSetListener implements Preference.OnPreferenceChangeListener {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
	        preference.setSummary((String)newValue);
            return true;
        }
	}
	
	// shows the entry label of the new value, cut before its last "(", as the summary
	private static class SummaryKeySetListener implements Preference.OnPreferenceChangeListener {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
        	ListPreference pref = (ListPreference)preference;
        	// The entry label is found through the position of the value among the list's values.
        	int index = pref.findIndexOfValue((String)newValue);
        	CharSequence[] entries = pref.getEntries();
        	String summary = entries[index].toString();
        	if (summary.lastIndexOf('(') != -1) {
                // The cut also drops the character before "(", e.g. the label "Large (16px)"
                // becomes "Large".
                summary = summary.substring(0, summary.lastIndexOf('(') - 1);
        	}
        	preference.setSummary(summary);
            return true;
        }
	}
}
