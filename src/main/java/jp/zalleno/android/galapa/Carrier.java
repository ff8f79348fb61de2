package jp.zalleno.android.galapa;

/**
 * 対応キャリア
 * 
 */
public enum Carrier {
	/**
	 * docomo
	 */
	DOCOMO,
	
	/**
	 * au
	 */
	AU,
	
	/**
	 * SB
	 */
	SOFTBANK;
}
