package jp.zalleno.android.galapa;

/**
 * build config
 * 
 */
public final class BuildConfig {
	/**
	 * debug mode or not
	 */
	public final static boolean DEBUG = false;
}
