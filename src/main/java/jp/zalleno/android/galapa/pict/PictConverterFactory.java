/*
 * Builds the emoji converter for a carrier.
 */
package jp.zalleno.android.galapa.pict;

import jp.zalleno.android.galapa.Carrier;

public class PictConverterFactory {
	private PictConverterFactory() {
	}

	public static PictConverter createPictConverter(Carrier carrier) {
		AbstractPictConverter converter = null;
		switch (carrier) {
		case DOCOMO:
			converter = new DocomoPictConverter();
			break;
		case AU:
			converter = new AuPictConverter();
			break;
		case SOFTBANK:
			converter = new SoftbankPictConverter();
			break;
		}
		// DOCOMO, AU and SOFTBANK each get their own converter; any other Carrier value returns
		// null.
		return converter;
	}
}
