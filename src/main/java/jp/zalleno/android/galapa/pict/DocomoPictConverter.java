package jp.zalleno.android.galapa.pict;

class DocomoPictConverter extends AbstractPictConverter {
	private static final String[] TABLE = table(0xE63E, 0xE757);

	@Override
	public void convert(StringBuilder sb, int i) {
		convert(sb, i, TABLE);
	}

	@Override
	void onReplaceCode(StringBuilder sb, int i, int index) {
		replaceEmoji(sb, i, "docomo", index);
	}
}
