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
}
