package jp.zalleno.android.galapa.pict;

class SoftbankPictConverter extends AbstractPictConverter {
	private static final String[] TABLE = table(0xE001, 0xE05A, 0xE101, 0xE15A, 0xE201, 0xE253, 0xE301, 0xE34D,
			0xE401, 0xE44C, 0xE501, 0xE53E);

	@Override
	public void convert(StringBuilder sb, int i) {
		convert(sb, i, TABLE);
	}

	@Override
	void onReplaceCode(StringBuilder sb, int i, int index) {
		replaceEmoji(sb, i, "softbank", index);
	}
}
