/*
 * Rewrites carrier emoji in a StringBuilder from position i onward, with an optional fallback
 * listener.
 */
package jp.zalleno.android.galapa.pict;

public interface PictConverter {
	public void convert(StringBuilder sb, int i);
	public void setFallbackConvertListener(FallbackConvertListener listener);
}
