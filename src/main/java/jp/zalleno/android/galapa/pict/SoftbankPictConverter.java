package jp.zalleno.android.galapa.pict;

class SoftbankPictConverter extends AbstractPictConverter {
	@Override
	public void convert(StringBuilder sb, int i) {
	}

	@Override
	void onReplaceCode(StringBuilder sb, int i, int index) {
	}
}
