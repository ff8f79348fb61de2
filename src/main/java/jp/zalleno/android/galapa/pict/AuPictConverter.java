package jp.zalleno.android.galapa.pict;

class AuPictConverter extends AbstractPictConverter {
	private static final String[] TABLE = table(0xE468, 0xE5DF, 0xEA80, 0xEB8E);

	@Override
	public void convert(StringBuilder sb, int i) {
		convert(sb, i, TABLE);
	}

	@Override
	void onReplaceCode(StringBuilder sb, int i, int index) {
		replaceEmoji(sb, i, "au", index);
	}
}
