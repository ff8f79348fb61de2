package jp.zalleno.android.galapa.pict;

/**
 * Converters call this through _fallbackListener when the table lookup finds no match.
 */
public interface FallbackConvertListener {
	/**
	 * PictConverter.convertで変換できなかった文字列をフォールバックする場合に呼ばれる。
	 * <tt>sb</tt>を変換して、<tt>i</tt>番目を置き換える。
	 * @param sb - 変換対象の文字列
	 * @param i - 置き換える位置
	 * @return フォールバックで変換したかどうか
	 */
	public boolean onFallbackConvert(StringBuilder sb, int i);
}
