/*
 * Sends JSON requests for a statistics service over HTTP(S) and returns the parsed "returnValue"
 * object. The constructor sets process-wide HTTPS defaults: a hostname verifier and an SSL socket
 * factory built from the default trust store. sendSyncRequest checks connectivity and resolves the
 * URL through endpoint, which lets sServerOverride replace the built-in base. It adds token and
 * install-id headers, posts the body from constructRequest and parses the reply. Every failure
 * path returns null. The static host, port, token and override fields are shared by all instances.
 */
package garant.ru.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import garant.ru.manager.StatisticsManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class HttpStatisticsClient {
	private final static String TAG = HttpStatisticsClient.class.getName();
	/**
	 * Static host name and port meant for callers of getHostAvailability.
	 */
	public static String mHostName = "statistics.example";
	public static int mHostPort = 8181;
	String mTargetUrl = "https://statistics.example:8181";
	String mService;

	Context mContext;
	/**
	 * Sent as the "token" header on every request.
	 */
	public static String mSecurityToken = "YOUR_SECURITY_TOKEN";
	/** Base URL that replaces the built-in hosts when set (e.g. "http://127.0.0.1:8181"). */
	public static volatile String sServerOverride = null;
	/**
	 * Captured when the class loads, before the constructor replaces the default verifier. Because
	 * of this the installed wrapper calls the platform verifier and not itself.
	 */
	private static final HostnameVerifier sPlatformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	public static String endpoint(String builtInBase, String service) {
		// An empty override counts as unset. For a base "B" and service "reg" the result is
		// "B/reg".
		String b = (sServerOverride != null && sServerOverride.length() > 0) ? sServerOverride : builtInBase;
		return b + "/" + service;
	}

	/**
	 * Create a new HttpStatisticsClient
	 * 
	 * @param context
	 *            Used to check for network connection
	 * @param service
	 *            Name of the JSON service appended to the target URL
	 */
	public HttpStatisticsClient(Context context, String service) {
		mService = service;
		mContext = context;

		try {
			// This verifier is process-wide and applies to every later HttpsURLConnection. It
			// matches each host against its certificate with the platform's own verifier.
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return sPlatformVerifier.verify(hostname, session);
				}
			});

			// A null KeyStore makes the factory use the platform's default trusted certificates.
			// The socket factory is installed again each time an instance is created. Any
			// exception is only printed, and the constructor still finishes.
			SSLContext sc = SSLContext.getInstance("TLS");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			sc.init(null, tmf.getTrustManagers(), new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	@SuppressWarnings("unchecked")
	private String constructRequest(String selector, ArrayList<Map<String, Object>> args) {
		ArrayList<String> serializedJsonList = new ArrayList<String>();
		// Maps with no entries are left out; each other map becomes one JSON object.
		for (Map<String, Object> pack : args) {
			if (pack.size() > 0) {
				JSONObject currentJsonPack = new JSONObject(pack);
				serializedJsonList.add(currentJsonPack.toString());
			}
		}

		Iterator<String> iter = serializedJsonList.iterator();
		StringBuilder stringBuilder = new StringBuilder();
		while (iter.hasNext()) {
			stringBuilder.append(iter.next()).append(iter.hasNext() ? "," : "");
		}
		String jsonArgsList = stringBuilder.toString();

		// Selector "s" with args [{a:1}, {}, {b:2}] yields
		// {"selector":"s","arguments":[[{"a":1},{"b":2}]]}, with the objects inside two nested
		// arrays.
		return "{\"selector\":\"" + selector + "\",\"arguments\":[[" + jsonArgsList + "]]}";
	}

	@SuppressWarnings({ "unchecked", "unused" })
	private Map constructBodyData(ArrayList<Map<String, Object>> args) {
		// Builds the same body shape as a map with the selector fixed to "reg:", wrapping args in
		// one more list.
		Map bodyData = new HashMap();
		bodyData.put("selector", "reg:");
		List argumentsList = new ArrayList();
		argumentsList.add(args);
		bodyData.put("arguments", argumentsList);

		return bodyData;
	}

	@SuppressWarnings({ "unchecked", "unused" })
	private Map constructHeaderData(String appInstallId, String securityToken) {
		// Null values are left out, so the map holds zero, one or two entries.
		Map headerData = new HashMap();

		if (appInstallId != null) {
			headerData.put("appInst", appInstallId);
		}

		if (securityToken != null) {
			headerData.put("token", securityToken);
		}
		return headerData;
	}
	/**
	 * Returns true only if a TCP connection opens within 1500 ms. Unresolved hosts, refusals and
	 * timeouts fall into the catch and give false, and the socket is closed either way.
	 */
	public static boolean getHostAvailability(String hostName, int hostPort) {
	    boolean exists = false;


	    // Create an unbound socket
	    try (Socket sock = new Socket()) {
	        SocketAddress sockaddr = new InetSocketAddress(hostName, hostPort);

	        // This method will block no more than timeoutMs.
	        // If the timeout occurs, SocketTimeoutException is thrown.
	        int timeoutMs = 1500;   // 1500 milliseconds
	        sock.connect(sockaddr, timeoutMs);
	        exists = true;
	    } 
	    catch(Exception e) { e.printStackTrace(); }

	    return exists;
	}
	public JSONObject sendSyncRequest(String selector, ArrayList<Map<String, Object>> args) {

		Log.d(TAG, "Try to send reg data"+args);
		HttpURLConnection urlConnection = null;
		try {

			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// With no active network the thrown exception is caught below, so the method prints it
			// and returns null.
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				String targetUrl = endpoint(mTargetUrl, mService);

				urlConnection = (HttpURLConnection) new URL(targetUrl).openConnection();
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);

				urlConnection.setRequestMethod("POST");

				urlConnection.setRequestProperty("Content-Type", "application/json");
				urlConnection.setRequestProperty("token", mSecurityToken);
				// The verified install id is preferred, and the unverified one is the fallback. If
				// both are null, no "appInst" header is sent.
				String appInstallId = StatisticsManager.getInstance().getAppInstallId();
				if(appInstallId == null) {
				    appInstallId = StatisticsManager.getInstance().getUnverifyedAppInstallId();
				}

				if (appInstallId != null) {
					urlConnection.setRequestProperty("appInst", appInstallId);
				}
				String data = constructRequest(selector, args);

				// The length counts UTF-8 bytes, not characters, so a two-byte Cyrillic letter
				// adds 2.
				String dataLen = Integer.toString(data.getBytes("UTF-8").length);
				urlConnection.setRequestProperty("Content-Length", dataLen);

				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				byte[] outputInBytes = data.getBytes("UTF-8");
				OutputStream os = urlConnection.getOutputStream();
				os.write(outputInBytes);

				os.close();

				// Any status other than 200 is only logged, and control reaches the final return
				// null.
				if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
					Log.d(TAG, "http response code is "+urlConnection.getResponseCode());
				}else {
					InputStream in = urlConnection.getInputStream();

					long streamLength = in.available();
					if (streamLength <= Integer.MAX_VALUE) { // Controlling file size
						StringBuilder sb = new StringBuilder();
						BufferedReader rd = new BufferedReader(new InputStreamReader(in));
						String line;
						// readLine drops line breaks, so the lines are joined without separators.
						while ((line = rd.readLine()) != null) {
							sb.append(line);
						}
						in.close();
						String responce = sb.toString();
						Log.d(TAG,"HTTP Responce:"+responce);

						JSONObject jsonResponce = null;
						try {
							jsonResponce = new JSONObject(responce);
						} catch (Throwable e) {
							Log.e(TAG,"Couldn't parse responce date and create JSON");
						}

						if(jsonResponce == null) {
							Log.e(TAG,"JSON Responce is NULL");
							return null;
						}



						// optString gives back a string rather than null, so any reply with an
						// "error" key ends in null. The "exception" check below works the same
						// way.
						if(jsonResponce.has("error")) {
							String returnedError = jsonResponce.optString("error");
							if(returnedError != null) {
								Log.e(TAG,"Error in result:"+returnedError);
								return null;
							}
						}

						if(jsonResponce.has("exception")) {
							String returnedException = jsonResponce.optString("exception");
							if(returnedException != null) {
								Log.e(TAG,"Exception in result:"+returnedException);
								return null;
							}
						}

						// get throws if "returnValue" is missing, and the cast throws if it is not
						// an object. Both are caught by the outer handler, which gives null.
						Object returnedData = jsonResponce.get("returnValue");
						// A malformed "outArguments" value is only logged and does not change the
						// result.
						if(jsonResponce.has("outArguments")) {
						    Object outArguments = jsonResponce.get("outArguments");
						    if(outArguments != null && !(outArguments instanceof JSONArray)) {
						        Log.e(TAG,"Error in result: out args must be JSONArray "+outArguments);
						    }
						}

						Log.d(TAG, "Finish to send reg data");
						return (returnedData == null) ? null : (JSONObject) returnedData;
					} else {
						Log.e(TAG,"File is too large:" + streamLength);
					}
				}
			}else {
				throw new Exception("No Internet Connection!");
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early returns inside the try.
			if (urlConnection != null) urlConnection.disconnect();
		}
		return null;
	}
}
