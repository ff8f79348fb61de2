package jp.zalleno.android.galapa.pict;

public class PictUtils {
	/**
	 * Reads "&#xHHHH;" (four hex digits) or "&#DDDDD;" (five decimal digits) starting at i. For
	 * example, "&#x1234;" gives 4660. It returns -1 otherwise, including when fewer than nine
	 * characters remain from i.
	 */
	public static int parseCharRef(CharSequence cs, int i) {
		if (cs.charAt(i) == '&' && (cs.length() - i) > 8 && cs.charAt(i + 1) == '#' && cs.charAt(i + 7) == ';') {
			try {
				if (cs.charAt(i + 2) == 'x') {
					return Integer.parseInt(cs.subSequence(i + 3, i + 7).toString(), 16);
				}
				return Integer.parseInt(cs.subSequence(i + 2, i + 7).toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
}
