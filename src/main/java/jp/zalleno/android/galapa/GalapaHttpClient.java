/*
 * Fetches one page over HTTP on a background thread, picks a character encoding for it, and for
 * text or HTML responses decodes it and injects a script, a viewport meta tag and an emoji
 * stylesheet before reporting to an HttpListener. sendGetRequest or sendPostRequest stores the URL
 * and body in fields and starts a thread on run(), and the caller reads the results through the
 * getters once the listener is called. Credentials live in one static provider shared by every
 * instance. On a 401 the listener gets an AuthHandler: setUsernamePassword stores credentials and
 * reruns run() on a new thread, while its cancel rewrites the 401 body. The client's own cancel()
 * drops the listener so later callbacks go nowhere.
 */
package jp.zalleno.android.galapa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import jp.zalleno.android.galapa.pict.PictConverterFactory;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.commons.lang3.StringUtils;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Galapa独自のHTTPクライアントです。
 *
 */
public class GalapaHttpClient implements Runnable {
	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 30000;
	/**
	 * Body limit of 1 MiB; a larger body aborts the read and is reported through onException.
	 */
	private static final int MAX_READSIZE = 1048576;

	/**
	 * Shared across all clients and retries, so credentials entered once for an AuthScope are sent
	 * on later requests to that scope.
	 */
	private static final CredentialsProvider __credentialProvider = new BasicCredentialsProvider();

	public static CredentialsProvider getCredentialsProvider() {
		return __credentialProvider;
	}

	/**
	 * A new client is built on each run and shut down in its finally block.
	 */
	private DefaultHttpClient _httpClient;
	private RequestDecorator _requestDecorator;
	private HttpListener _listener;

	private String _content;
	private String _url;
	private String _postValue;
	/**
	 * The URL actually reached, which after redirects can differ from _url.
	 */
	private String _reachedURL;
	private byte[] _data;
	private String _mimeType;
	private String _encoding;

	public GalapaHttpClient(RequestDecorator requestDecorator) {
		_requestDecorator = requestDecorator;
	}

	public String getContent() {
		return _content;
	}

	public String getURL() {
		return _url;
	}

	public String getReachedURL() {
		return _reachedURL;
	}

	public byte[] getData() {
		return _data;
	}

	public String getMimeType() {
		return _mimeType;
	}

	public String getEncoding() {
		return _encoding;
	}

	public RequestDecorator getRequestDecorator() {
		return _requestDecorator;
	}

	public void setHttpListener(HttpListener listener) {
		_listener = listener;
	}

	public void sendGetRequest(String url) {
		sendRequest(url, null);
	}

	public void sendPostRequest(String url, String postValue) {
		sendRequest(url, postValue);
	}

	/**
	 * The authentication retry reruns run() and re-reads these fields, so it resends the same URL
	 * and body.
	 */
	private void sendRequest(String url, String postValue) {
		_url = url;
		_postValue = postValue;

		new Thread(this).start();
	}

	@Override
	public void run() {
		// アンカーが含んでいる場合アンカーを取り除きます
		String url = _url;
		if (url.indexOf('#') != -1)
			url = url.substring(0, url.indexOf('#'));
		try {
			HttpUriRequest req = null;
			if (_postValue == null)
				req = new HttpGet(url);
			else {
				HttpPost post = new HttpPost(url);
				// _postValue is sent as given under a form-urlencoded type, so callers pass an
				// already encoded string.
				post.addHeader("Content-Type", "application/x-www-form-urlencoded");
				try {
					post.setEntity(new StringEntity(_postValue));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				req = post;
			}

			// The decorator sees the request before it is executed, so whatever it adds goes out
			// on the first attempt and on each authentication retry.
			_requestDecorator.decorate(req);

			_httpClient = new DefaultHttpClient();
			HttpParams params = _httpClient.getParams();
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			_httpClient.setCredentialsProvider(__credentialProvider);

			// リクエスト後の到達先・認証関連情報を取得するためにHttpContextを作成
			HttpContext ctx = new BasicHttpContext();

			// ctx collects the final request, target host and auth state, read below for
			// _reachedURL and the auth scope.
			HttpResponse res = _httpClient.execute(req, ctx);

			StatusLine status = res.getStatusLine();
			InputStream is = res.getEntity().getContent();

			Header types[] = res.getHeaders("Content-Type");
			String contentType = null;
			_mimeType = "text/html";
			if (types.length > 0) {
				contentType = types[0].getValue();

				// Splits the header. For "text/html; charset=Shift_JIS", _mimeType becomes
				// "text/html" and contentType becomes "Shift_JIS" (quotes and any later parameter
				// dropped). Without a charset, _mimeType is the whole header and contentType is
				// null; without the header, _mimeType stays "text/html".
				String charset = "charset=";
				int charsetIndex = contentType.indexOf(charset);
				if (charsetIndex != -1) {
					_mimeType = contentType.substring(0, charsetIndex)
							.replace(';', ' ').trim();
					contentType = contentType.substring(charsetIndex + charset.length());
					contentType = contentType.split(";")[0].replace("\"", "").trim();
				} else {
					_mimeType = contentType;
					contentType = null;
				}
			}

			int totalsize = 0;
			byte[] buff = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream(10240);
			for (;;) {
				int readsize = is.read(buff, 0, buff.length);
				if (readsize == -1)
					break;
				// The limit is checked after adding each chunk, so a body of exactly 1048576 bytes
				// passes and one byte more throws.
				totalsize += readsize;
				if(totalsize > MAX_READSIZE)
					throw new RuntimeException("コンテンツのサイズが大きすぎます");
				bos.write(buff, 0, readsize);
			}

			String enc = null;
			// Encoding order: the decorator's value if it is one of the three names below, else
			// the header charset if Java supports it, else a name found in the body, else the
			// detector, else Shift_JIS. For example a header charset of UTF-8 with any other
			// decorator value gives UTF-8.
			String defaultEnc = _requestDecorator.getCharEncoding();
			if (defaultEnc.equals("Shift_JIS") ||
					defaultEnc.equals("EUC-JP") ||
					defaultEnc.equals("UTF-8")) {
				enc = defaultEnc;
			} else if(contentType == null || !Charset.isSupported(contentType)){
				// Decoding as ASCII keeps the ASCII bytes of a meta charset name readable whatever
				// the real encoding. The search order matters: a body containing both "shift_jis"
				// and "utf-8" gets Shift_JIS.
				String content = new String(bos.toByteArray(), "us-ascii");
				if(StringUtils.indexOfIgnoreCase(content, "shift_jis") != -1)
					enc = "Shift_JIS";
				else if(StringUtils.indexOfIgnoreCase(content, "utf-8") != -1)
					enc = "UTF-8";
				else if(StringUtils.indexOfIgnoreCase(content, "euc-jp") != -1)
					enc = "EUC-JP";
				else
					enc = detectEncoding(new ByteArrayInputStream(bos.toByteArray()));
			} else
				enc = contentType;

			if(enc == null)
				enc = "Shift_JIS";

			_data = bos.toByteArray();
			_encoding = enc;

            HttpUriRequest currentReq = (HttpUriRequest)ctx.getAttribute(ExecutionContext.HTTP_REQUEST);
            HttpHost currentHost = (HttpHost)ctx.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			_reachedURL = currentHost.toURI() + currentReq.getURI();

			// 401が帰ってきたのなら認証要求を発行する
            if(status.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
	            final AuthScope authScope = ((AuthState)ctx.getAttribute(
	                    ClientContext.TARGET_AUTH_STATE)).getAuthScope();

	            AuthHandler handler = new AuthHandler() {
	            	@Override
	            	public String getRealm() {
	            		return authScope.getRealm();
	            	}

					@Override
					public void setUsernamePassword(String username, String password) {
	                    Credentials credentials = new UsernamePasswordCredentials(username, password);
	                    __credentialProvider.setCredentials(authScope, credentials);
	                    // The retry runs on its own thread with the credentials just stored.
	                    new Thread(GalapaHttpClient.this).start();
                    }

					@Override
					public void cancel() {
						// Cancelling finishes with the 401 response's page, rewritten like any other.
						rewriteContent();
                    }
	            };

	            // プロキシ認証には未対応です
	            HttpListener listener = _listener;
	            if(listener != null) {
	            	listener.onAuthRequest(this, handler);
	            	return;
	            }
            }

            // A type containing neither "text" nor "html", such as "image/png", skips decoding, so
            // _content is not set and the caller uses getData; "text/plain" is rewritten.
            if(_mimeType.indexOf("text") == -1 &&
            		_mimeType.indexOf("html") == -1) {
            	HttpListener listener = _listener;
            	if(listener != null)
            		listener.onFinishLoading(this);
            }else
            	rewriteContent();
		} catch (Exception e) {
			HttpListener listener = _listener;
			if(listener != null)
				listener.onException(e);
		} finally {
			// Closes the response stream and its connection, also after an aborted read.
			if(_httpClient != null)
				_httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Decodes _data with _encoding, runs the carrier's emoji converter, and inserts the injected
	 * tags before "</head>" found case-insensitively, or at the very start when there is none.
	 * Each insert goes to the same index, so the page ends up with the script first, then the
	 * viewport tag, then the stylesheet, the reverse of call order.
	 */
	private void rewriteContent() {
		try {
			String content = new String(_data, _encoding);
			int contentSize = _requestDecorator.getContentSize();

			// Maps the content size to a target-densitydpi. Any size not listed uses 320.
			int densityDpi = 320;
			// For example a content size of 75 gives 220 and 80 gives 320.
			switch(contentSize) {
			case 100:
				densityDpi = 170;
				break;
			case 75:
				densityDpi = 220;
				break;
			case 50:
				densityDpi = 300;
				break;
			case 125:
				densityDpi = 130;
				break;
			}

			StringBuilder contentBuilder = new StringBuilder(content);
			int insertIndex = StringUtils.indexOfIgnoreCase(content, "</head>");
			if(insertIndex == -1)
				insertIndex = 0;

			// Runs before the injected tags exist, so the converter works on the page text alone.
			PictConverterFactory.createPictConverter(_requestDecorator.getCarrierID())
					.convert(contentBuilder, insertIndex);

			// Injectedされるヘッダを入れていきます
			contentBuilder.insert(insertIndex, "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/emoji/emoji.css\" />");
			contentBuilder.insert(insertIndex, "<meta name=\"viewport\" content=\"width=device-width,target-densitydpi=" + densityDpi + "\" />");
			contentBuilder.insert(insertIndex, _requestDecorator.getInjectJS());

			_content = contentBuilder.toString();

			HttpListener listener = _listener;
			if(listener != null)
				listener.onFinishLoading(this);
		} catch (UnsupportedEncodingException e1) {
			// The detector can name an encoding that Java lacks.
			e1.printStackTrace();
			HttpListener listener = _listener;
			if(listener != null)
				listener.onException(e1);
		}
	}

    /**
     * Feeds the detector 4 KiB blocks until the stream ends or it has decided, and returns null
     * when it has no guess, which run() turns into Shift_JIS.
     */
    private String detectEncoding(InputStream is) {
    	try{
	        UniversalDetector detector = new UniversalDetector(null);

	        byte[] buf = new byte[4096];

	            int nread;
	            while ((nread = is.read(buf)) > 0 && !detector.isDone()) {
	              detector.handleData(buf, 0, nread);
	            }

	            detector.dataEnd();

	            String encoding = detector.getDetectedCharset();

	            // The detector is discarded after this call.
	            detector.reset();

	            return encoding;
    	}catch(IOException e) {
    		e.printStackTrace();
	    	return null;
    	}
    }

    /**
     * Each callback site copies _listener into a local before its null check, so clearing it from
     * another thread cannot make a call land on null.
     */
    public void cancel() {
    	_listener = null;
    }

    public void dump(StringBuilder builder) {
    }
}
