package jp.zalleno.android.galapa;

/**
 * Called from the thread executing GalapaHttpClient.run, which after an auth retry is the caller's
 * thread.
 */
public interface HttpListener {
	public void onFinishLoading(GalapaHttpClient client);
	public void onAuthRequest(GalapaHttpClient client, AuthHandler authHandler);
	public void onException(Exception e);
}
