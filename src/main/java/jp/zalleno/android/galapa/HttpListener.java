package jp.zalleno.android.galapa;

/**
 * Called from the thread executing GalapaHttpClient.run, a new one for each request and auth
 * retry; AuthHandler.cancel reports on the thread that calls it.
 */
public interface HttpListener {
	public void onFinishLoading(GalapaHttpClient client);
	public void onAuthRequest(GalapaHttpClient client, AuthHandler authHandler);
	public void onException(Exception e);
}
