package jp.zalleno.android.galapa.pict;

class DocomoPictConverter extends AbstractPictConverter {
	@Override
	public void convert(StringBuilder sb, int i) {
	}

	@Override
	void onReplaceCode(StringBuilder sb, int i, int index) {
	}
}
