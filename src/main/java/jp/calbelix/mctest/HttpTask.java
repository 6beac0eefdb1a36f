/*
 * Runs HTTP requests on new threads and hands results back as Bolts tasks. Each instance copies
 * the app-token and auth-token headers when it is built. GET uses OkHttp and drops empty headers;
 * POST uses HttpURLConnection and sends them all; the HEAD request for an etag sets them itself.
 * getBookJsons finds the book ids among the app JSON items and fetches each book's JSON into
 * ApiManager. I/O failures become task errors that wrap only the message. A GET returns any status
 * as a result, while a POST with status 400 or above fails.
 */
package jp.calbelix.mctest;

import bolts.Continuation;
import bolts.Task;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.calbelix.api.Item;
import jp.calbelix.config.MCConfigAccess;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;

class HttpTask {

    /**
     * A snapshot taken at construction, so an auth token stored later is not seen by this
     * instance.
     */
    private final Map<String,String> mHeaders = new HashMap<>();

    public HttpTask() {
        mHeaders.put(MCConfigAccess.header_key_mc_token(), MCConfigAccess.app_token());
        mHeaders.put(MCConfigAccess.header_key_auth_token(), McPreferenceManager.get("auth_token"));
    }

    public Task<HttpResponse> getInBackground(final String urlString) {
        final Task<HttpResponse>.TaskCompletionSource task = Task.create();
        new Thread(new Runnable(){

            @Override
            public void run() {
                // A new client is built for each request, with the same 3 s connect and 5 s read
                // limits as the POST.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .build();
                try {
                    Headers.Builder headerBuilder = new Headers.Builder();
                    if( ! mHeaders.isEmpty() ) {
                        for( Map.Entry<String,String>e : mHeaders.entrySet()) {
                            // A token stored as an empty string is left out rather than sent with
                            // an empty value.
                            if( ! e.getKey().equals("") && ! e.getValue().equals("")) {
                                headerBuilder.add(e.getKey(), e.getValue());
                            }
                        }
                    }
                    Request request = new Request.Builder()
                            .url(urlString)
                            .headers(headerBuilder.build())
                            .build();
                    Response response = client.newCall(request).execute();
                    HttpResponse ret = new HttpResponse();
                    ret.setCode(response.code());
                    // Reads the whole body into memory as a string.
                    ret.setBody(response.body().string());
                    ret.setHeaders(response.headers().toMultimap());
                    task.setResult(ret);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    // Only the message survives; callers lose the original exception type and
                    // stack trace.
                    task.setError(new RuntimeException(e1.getMessage()));
                }
            }

        }).start();
        return task.getTask();
    }
    
    /**
     * Never fails: completes with the etag, with "" when the request threw, or with null when
     * neither header is present.
     */
    public Task<String> getEtagTask(final String url) {
      final Task<String>.TaskCompletionSource task = Task.create();
      new Thread(new Runnable() {
		
		@Override
		public void run() {
			task.setResult(getEtag(url));
			
		}
	}).start();
      return task.getTask();
    }

    private String getEtag(String urlString) {
    	String etag = "";
        HttpURLConnection urlConnection = null;
        // This sets a process-wide system property, so keep-alive is turned off for every later
        // HttpURLConnection, not just this one.
        System.setProperty("http.keepAlive", "false");
        try {
            URL url = new URL(urlString);
            urlConnection=(HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod("HEAD");
            urlConnection.setRequestProperty(MCConfigAccess.header_key_mc_token(),MCConfigAccess.app_token());
            urlConnection.setRequestProperty(MCConfigAccess.header_key_auth_token(), McPreferenceManager.get("auth_token"));
            urlConnection.connect();
            // X-Etag takes precedence; Etag is read only when X-Etag is absent.
            etag = urlConnection.getHeaderField("X-Etag");
            if( etag == null ) {
            	etag = urlConnection.getHeaderField("Etag");
            }  
            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return etag;
    }
    
    /**
     * Completes when every started book request has completed. Because requestBookJson always
     * succeeds, the combined task does too, even when downloads fail.
     */
    public Task<Void> getBookJsons() {
    	
    	ArrayList<Task<Void>> promises = new ArrayList<Task<Void>>();

    	Item[] items = ApiManager.getInstance().getAppJson().getModule().getItems();
    	for( Item item : items ) {
    		// Section headers carry no book link and are skipped.
    		if( item.getSectionHeader() == null ) {
	    		String inAppUrl = item.getInAppUrl();
	            McSchemeMatcher matcher = new McSchemeMatcher();
	            String[] matches = matcher.match(inAppUrl);
	            // Only items whose first match part is "index" are books; the second part is used
	            // as the book id.
	            if( matches[0].equals("index")) {
	            	promises.add(requestBookJson(matches[1]));
	            }
    		}
        }
    	
    	return Task.whenAll(promises);
    }
    
    /**
     * Always completes successfully; callers must look in ApiManager to learn whether the book
     * arrived.
     */
    public Task<Void> requestBookJson(final String bookId) {
		
		final Task<Void>.TaskCompletionSource promise = Task.create();
		
		String format = ApiManager.getInstance().getAppJson().getJsonApiUrlFormat();
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb, Locale.US);
		// The format gets one argument. For example, a format ending in "%s" with book id b1
		// yields a URL ending in "index/b1".
		formatter.format(format, "index/" + bookId);
		String url = formatter.toString();
		formatter.close();
		
		getInBackground(url)
		.continueWith(new Continuation<HttpTask.HttpResponse,Void>(){

			@Override
			public Void then(Task<HttpResponse> task)
					throws Exception {
				
				// The result is null when the GET failed; the body is then not stored, but the
				// promise still completes. Any status code's body is stored.
				HttpResponse response = task.getResult();
	            if( response != null && ! bookId.equals("")) {
	            	ApiManager.getInstance().setBookJson(bookId, response.body);
	            }
	            promise.setResult(null);
				return null;
			}});

		return promise.getTask();
	}
    
    /**
     * The POST fails with an error on I/O problems, including any status of 400 or above.
     */
    public Task<HttpResponse> postInBackground(final String urlString, final String body) {
        final Task<HttpResponse>.TaskCompletionSource task = Task.create();
        new Thread(new Runnable(){

            @Override
            public void run() {
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    try {
                        conn.setRequestMethod("POST");
                        // the body is written below, so output must be enabled
                        conn.setDoOutput(true);
                        conn.setConnectTimeout(3000);
                        conn.setReadTimeout(5000);
                        if( ! mHeaders.isEmpty() ) {
                            for( Map.Entry<String,String>e : mHeaders.entrySet()) {
                            	// Unlike the GET, empty header values are sent as they are.
                            	conn.addRequestProperty(e.getKey(), e.getValue());
                            }
                        }

                        // getOutputStream connects implicitly, so the later connect call has no
                        // effect; the body must be written before the response is read.
                        OutputStream os = conn.getOutputStream();
                        os.write(body.getBytes("UTF-8"));
                        os.close();
                        conn.connect();

                        HttpResponse response = new HttpResponse();
                        response.setCode(conn.getResponseCode());
                        
                        // getInputStream throws for status 400 and above, so those cases end in
                        // the catch, and backupTo then sees a null result.
                        InputStream in = new BufferedInputStream(conn.getInputStream());
                        response.body = IOUtils.toString(in, "UTF-8");
                        response.setHeaders(conn.getHeaderFields());
                        in.close();
                        task.setResult(response);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        task.setError(new RuntimeException(e1.getMessage()));
                    } finally {
                        // Runs on success and failure alike, releasing the connection.
                        conn.disconnect();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    task.setError(new RuntimeException(e1.getMessage()));
                }
            }
        }).start();
        return task.getTask();
    }

    /**
     * Non-static inner class; requestBookJson reads its body field directly.
     */
    public class HttpResponse {
        private int code;
        private Map<String,List<String>> headers;
        private String body;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        public void setHeaders(Map<String,List<String>>headers) {
            this.headers = headers;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }
}
