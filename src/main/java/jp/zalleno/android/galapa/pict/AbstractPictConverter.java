package jp.zalleno.android.galapa.pict;

abstract class AbstractPictConverter implements PictConverter {
	protected FallbackConvertListener _fallbackListener;

	/**
	 * The code match ignores case. The callback gets a 1-based index, so a match at sub[0] passes
	 * 1.
	 */
	boolean replace(StringBuilder sb, int i, String code, String[] sub) {
		int index = -1;
		for (int z = 0, size = sub.length; z < size; z++) {
			if (sub[z].equalsIgnoreCase(code)) {
				index = z;
				break;
			}
		}
		if (index == -1) {
			return false;
		}
		onReplaceCode(sb, i, index + 1);
		return true;
	}

	abstract void onReplaceCode(StringBuilder sb, int i, int index);

	@Override
	public void setFallbackConvertListener(FallbackConvertListener listener) {
		_fallbackListener = listener;
	}

	/**
	 * Lists every code from the first to the last of each pair, in order, as replace compares
	 * them: table(0xE001, 0xE002) gives {"e001", "e002"}.
	 */
	static String[] table(int... ranges) {
		int size = 0;
		for (int r = 0; r < ranges.length; r += 2) {
			size += ranges[r + 1] - ranges[r] + 1;
		}
		String[] table = new String[size];
		int z = 0;
		for (int r = 0; r < ranges.length; r += 2) {
			for (int code = ranges[r]; code <= ranges[r + 1]; code++) {
				table[z++] = Integer.toHexString(code);
			}
		}
		return table;
	}

	/**
	 * Walks sb from i to its end. A private-use character, or its reference "&#xHHHH;" or
	 * "&#DDDDD;", goes to replace with table; one that table lacks goes to _fallbackListener when
	 * it is set, and otherwise stays.
	 */
	void convert(StringBuilder sb, int i, String[] table) {
		while (i < sb.length()) {
			int code = sb.charAt(i);
			int length = 1;
			if (code == '&') {
				code = PictUtils.parseCharRef(sb, i);
				length = 8;
			}
			if (code < 0xE000 || code > 0xF8FF) {
				i++;
				continue;
			}
			int before = sb.length();
			if (!replace(sb, i, Integer.toHexString(code), table) && _fallbackListener != null) {
				_fallbackListener.onFallbackConvert(sb, i);
			}
			// Skips the emoji, or whatever took its place.
			i += length + sb.length() - before;
		}
	}

	/**
	 * Replaces the emoji at i, the character or its whole reference, with a span that emoji.css
	 * styles, such as <span class="emoji docomo" title="docomo 12"></span>.
	 */
	static void replaceEmoji(StringBuilder sb, int i, String carrier, int index) {
		sb.replace(i, sb.charAt(i) == '&' ? i + 8 : i + 1, "<span class=\"emoji " + carrier
				+ "\" title=\"" + carrier + " " + index + "\"></span>");
	}
}
