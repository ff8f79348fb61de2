package jp.zalleno.android.galapa.pict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.zalleno.android.galapa.BrowserTestCase;
import jp.zalleno.android.galapa.Carrier;
import jp.zalleno.android.galapa.GalapaHttpClient;
import jp.zalleno.android.galapa.R;
import jp.zalleno.android.galapa.RequestDecorator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PictConverterTest extends BrowserTestCase {
	private static final String HEAD = "<html><head><title>\uE63E&#xE001;</title>";

	/** Serves HEAD + rest, fetches it with the carrier chosen, and returns what follows the head. */
	private String fetch(int carrier, String rest) {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("carrier", app.getString(carrier))
				.putString("device_au", "KDDI-TEST").putString("device_softbank", "SoftBank/TEST").commit();
		RequestDecorator decorator = new RequestDecorator(app);
		decorator.rebuild();
		serve("/" + carrier, "text/html; charset=UTF-8", HEAD + rest);
		String content = ((GalapaHttpClient) fetch(decorator, base + "/" + carrier)).getContent();
		assertTrue(content, content.startsWith(HEAD + decorator.getInjectJS()));
		return content.substring(content.indexOf("</head>"));
	}

	private static String span(String carrier, int index) {
		return "<span class=\"emoji " + carrier + "\" title=\"" + carrier + " " + index + "\"></span>";
	}

	/** Character and reference after </head> become spans with their 1-based index; the head and codes outside the table stay. */
	@Test
	public void convertsEachCarriersEmojiAfterHead() {
		assertEquals("</head><body>a" + span("docomo", 1) + "b" + span("docomo", 282) + "\uE001&#x3042;</body></html>",
				fetch(R.string.carrier_docomo, "</head><body>a\uE63Eb&#59223;\uE001&#x3042;</body></html>"));
		assertEquals("</head><body>" + span("au", 377) + span("au", 1) + "</body></html>",
				fetch(R.string.carrier_au, "</head><body>\uEA80&#xE468;</body></html>"));
		assertEquals("</head><body>" + span("softbank", 91) + span("softbank", 478) + "</body></html>",
				fetch(R.string.carrier_softbank, "</head><body>\uE101&#xE53E;</body></html>"));
	}

	/** A private-use code the table lacks, as a character or a reference, reaches the listener at its position, counted after what the listener wrote. */
	@Test
	public void unknownCodeGoesToFallbackListener() {
		PictConverter converter = PictConverterFactory.createPictConverter(Carrier.AU);
		List<Integer> calls = new ArrayList<Integer>();
		converter.setFallbackConvertListener(new FallbackConvertListener() {
			public boolean onFallbackConvert(StringBuilder sb, int i) {
				calls.add(i);
				sb.replace(i, i + 1, "[?]");
				return true;
			}
		});
		StringBuilder sb = new StringBuilder("\uE001x\uE001&#xE63E;&#x3042;");
		converter.convert(sb, 1);
		assertEquals("[2, 5]", calls.toString());
		assertEquals("\uE001x[?][?]#xE63E;&#x3042;", sb.toString());
	}
}
