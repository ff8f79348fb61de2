package jp.zalleno.android.galapa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zalleno.android.galapa.activity.GalapaBrowser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts GalapaBrowser as Robolectric hosts it, against pages served by a small HTTP server on
 * 127.0.0.1, and plays the WebView's own part (page callbacks) that Robolectric leaves out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowserTestCase {
	/** One request as the test server saw it. */
	public static class Request {
		public String method;
		public String uri;
		public Headers headers;
		public byte[] body;
	}

	protected HttpServer server;
	protected String base;
	protected final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	@Before
	public void startServer() throws IOException {
		resetStatics();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
		resetStatics();
	}

	/** The app keeps its database, tabs and singletons in statics; each test starts clean. */
	static void resetStatics() {
		GalapaBrowser.db = null;
		if (TabManager.getInstance() != null) {
			TabManager.getInstance().release();
		}
		Bookmark.getInstance().release();
		GalapaHttpClient.getCredentialsProvider().clear();
		try {
			Field field = GlobalHistory.class.getDeclaredField("__instance");
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Serves body under path with the given status and Content-Type, recording each request. */
	protected void serve(String path, int status, String contentType, byte[] body, String... headers) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				record(exchange);
				if (contentType != null) {
					exchange.getResponseHeaders().set("Content-Type", contentType);
				}
				for (int i = 0; i + 1 < headers.length; i += 2) {
					exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
				}
				exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		});
	}

	protected void serve(String path, String contentType, String html) {
		try {
			String charset = contentType.contains("charset=") ? contentType.substring(contentType.indexOf("charset=") + 8) : "UTF-8";
			serve(path, 200, contentType, html.getBytes(charset));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	protected void serveHtml(String path, String title, String body) {
		serve(path, "text/html; charset=UTF-8", "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
	}

	protected Request record(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.uri = exchange.getRequestURI().toString();
		request.headers = exchange.getRequestHeaders();
		request.body = readAll(exchange.getRequestBody());
		requests.add(request);
		return request;
	}

	protected static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		for (int n; (n = is.read(buff)) != -1;) {
			bos.write(buff, 0, n);
		}
		return bos.toByteArray();
	}

	/** The last request whose URI starts with prefix, or null. */
	protected Request lastRequest(String prefix) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (requests.get(i).uri.startsWith(prefix)) {
					return requests.get(i);
				}
			}
		}
		return null;
	}

	/** Marks the app as already run once, so a start does not load the default site. */
	protected static void skipFirstRun() throws IOException {
		File file = RuntimeEnvironment.getApplication().getFileStreamPath("version");
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write("1.0".getBytes());
		fos.close();
	}

	/** How many of this process's open files are file. */
	protected static int openCount(File file) throws IOException {
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			n += fd.getCanonicalPath().equals(file.getCanonicalPath()) ? 1 : 0;
		}
		return n;
	}

	protected static GalapaBrowser start(Intent intent) {
		return Robolectric.buildActivity(GalapaBrowser.class, intent).setup().get();
	}

	protected static GalapaBrowser start(String url) {
		return start(url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
	}

	/** Runs the main looper, with real time passing for the request threads, until cond holds. */
	protected static void idleUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the delayed tasks (toolbar timer, renderer follow-ups) run. */
	protected static void settle() {
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Fetches url through GalapaHttpClient; returns the client once it has finished, or the exception it reported. */
	protected static Object fetch(RequestDecorator decorator, String url) {
		GalapaHttpClient client = new GalapaHttpClient(decorator);
		AtomicReference<Object> done = new AtomicReference<Object>();
		client.setHttpListener(new HttpListener() {
			public void onFinishLoading(GalapaHttpClient c) {
				done.set(c);
			}

			public void onAuthRequest(GalapaHttpClient c, AuthHandler handler) {
			}

			public void onException(Exception e) {
				done.set(e);
			}
		});
		client.sendGetRequest(url);
		idleUntil(() -> done.get() != null);
		return done.get();
	}

	/** Types url into the URL field and presses Enter. */
	protected static void type(GalapaBrowser browser, String url) {
		EditText urlText = (EditText) browser.findViewById(R.id.urlText);
		urlText.setText(url);
		urlText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	protected static Tab activeTab() {
		return TabManager.getInstance().getActiveTab();
	}

	protected static ShadowWebView.LoadDataWithBaseURL lastLoaded(Tab tab) {
		return shadowOf(tab.getWebView()).getLastLoadDataWithBaseURL();
	}

	/** Waits until the tab's WebView is given a page for url, then renders it. */
	protected static String loadAndRender(Tab tab, String url) {
		idleUntil(() -> lastLoaded(tab) != null && url.equals(lastLoaded(tab).baseUrl));
		render(tab);
		return lastLoaded(tab).data;
	}

	/** The renderer's part: page started, title received, page finished, progress 100. */
	protected static void render(Tab tab) {
		WebView view = tab.getWebView();
		ShadowWebView shadow = shadowOf(view);
		ShadowWebView.LoadDataWithBaseURL loaded = shadow.getLastLoadDataWithBaseURL();
		shadow.getWebViewClient().onPageStarted(view, loaded.baseUrl, null);
		Matcher m = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(loaded.data);
		if (m.find()) {
			shadow.getWebChromeClient().onReceivedTitle(view, m.group(1));
		}
		shadow.getWebViewClient().onPageFinished(view, loaded.baseUrl);
		shadow.getWebChromeClient().onProgressChanged(view, 100);
		settle();
	}
}
