package com.talnorio.api;

import android.util.Log;

import com.talnorio.api.config.Config;
import com.talnorio.api.exceptions.NotFoundException;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.exceptions.UnauthorizedException;
import com.talnorio.api.exceptions.ValidationException;
import com.talnorio.api.helpers.HTTPServiceHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP transport of the TalnoRio API on HttpURLConnection. Each request carries an OAuth 1
 * Authorization header (HMAC-SHA1, built by HTTPServiceHelper) with the session token once there
 * is one. The server hands the token and its secret out in the X-OAuth-Token and
 * X-OAuth-Token-Secret headers of a login or sign-up response. GET and DELETE send their
 * parameters in the query string, POST and PUT as a form, as multipart/form-data with files, or
 * as a raw JSON body. Statuses map to exceptions: 401 UnauthorizedException (the session is
 * dropped), 404 NotFoundException, other 4xx but 403 with error codes ValidationException, the rest
 * ServiceException; no answer in time gives ServiceTimeoutException.
 */
public class HTTPService implements IHTTPService {

	private static final String LOG_TAG = "TalnoRio.HTTPService";

	public static final String HEADER_TOKEN = "X-OAuth-Token";
	public static final String HEADER_TOKEN_SECRET = "X-OAuth-Token-Secret";

	private static final String BOUNDARY = "----TalnoRioBoundary7d93a1f0";

	private String mUsername;
	private String mPassword;
	private volatile String mToken;
	private volatile String mTokenSecret;

	public HTTPService() {
	}

	@Override
	public String get(String url) {
		return get(url, null);
	}

	@Override
	public String get(String url, List<Parameter> params) {
		return get(url, params, false);
	}

	@Override
	public String get(String url, List<Parameter> params, boolean unsigned) {
		return execute("GET", url, params, null, null, unsigned);
	}

	@Override
	public String post(String url) {
		return post(url, (List<Parameter>) null);
	}

	@Override
	public String post(String url, List<Parameter> params) {
		return execute("POST", url, params, null, null, false);
	}

	@Override
	public String post(String url, String body) {
		return execute("POST", url, null, body, null, false);
	}

	@Override
	public String post(String url, List<Parameter> params, List<FileInputStreamParameter> files) {
		return execute("POST", url, params, null, files, false);
	}

	@Override
	public String put(String url, List<Parameter> params) {
		return execute("PUT", url, params, null, null, false);
	}

	@Override
	public String put(String url, String body) {
		return execute("PUT", url, null, body, null, false);
	}

	@Override
	public String put(String url, List<Parameter> params, List<FileInputStreamParameter> files) {
		return execute("PUT", url, params, null, files, false);
	}

	@Override
	public String delete(String url) {
		return delete(url, null);
	}

	@Override
	public String delete(String url, List<Parameter> params) {
		return execute("DELETE", url, params, null, null, false);
	}

	@Override
	public void setCredentials(String username, String password) {
		mUsername = username;
		mPassword = password;
	}

	@Override
	public void clearAuthentication() {
		mUsername = null;
		mPassword = null;
		mToken = null;
		mTokenSecret = null;
	}

	@Override
	public boolean isAuthenticated() {
		return mToken != null;
	}

	@Override
	public boolean hasCredentials() {
		return mToken != null || (mUsername != null && mPassword != null);
	}

	@Override
	public String getOAuthToken() {
		return mToken;
	}

	@Override
	public String getOAuthTokenSecret() {
		return mTokenSecret;
	}

	private static String encode(Object value) {
		try {
			return URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String formEncode(List<Parameter> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Parameter p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(encode(p.getName())).append('=').append(encode(p.getValue()));
			}
		}
		return sb.toString();
	}

	/**
	 * Authorization header over the URL without its query, the query's parameters and the form
	 * parameters (not files or a raw body).
	 */
	private String authHeader(String method, String url, List<Parameter> params) {
		List<Parameter> signed = new ArrayList<Parameter>();
		int q = url.indexOf('?');
		String base = q < 0 ? url : url.substring(0, q);
		if (q >= 0) {
			for (String pair : url.substring(q + 1).split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				try {
					signed.add(new Parameter(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8")));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		if (params != null) {
			for (Parameter p : params) {
				signed.add(new Parameter(p.getName(), p.getValue() == null ? "" : p.getValue()));
			}
		}
		String token = mToken;
		String secret = Config.OAUTH_CONSUMER_SECRET + "&" + (mTokenSecret == null ? "" : mTokenSecret);
		return HTTPServiceHelper.createAuthHeader(base, method, signed, secret, token).getValue();
	}

	private String execute(String method, String url, List<Parameter> params, String body,
			List<FileInputStreamParameter> files, boolean unsigned) {
		HttpURLConnection conn = null;
		try {
			String target = url;
			boolean queryParams = "GET".equals(method) || "DELETE".equals(method);
			if (queryParams && params != null && !params.isEmpty()) {
				target = url + (url.indexOf('?') < 0 ? "?" : "&") + formEncode(params);
			}
			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(Config.TIMEOUT_MS);
			conn.setReadTimeout(Config.TIMEOUT_MS);
			conn.setUseCaches(false);
			conn.setRequestProperty("Accept", "application/json");
			if (!unsigned) {
				conn.setRequestProperty("Authorization", authHeader(method, url, params));
			}
			byte[] payload = null;
			if (files != null) {
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				payload = multipart(params, files);
			} else if (body != null) {
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				payload = body.getBytes("UTF-8");
			} else if (!queryParams) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				payload = formEncode(params).getBytes("UTF-8");
			}
			if (payload != null) {
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(payload.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(payload);
				} finally {
					out.close();
				}
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String response = HTTPServiceHelper.convertStreamToString(in);
			if (status >= 200 && status < 300) {
				String token = conn.getHeaderField(HEADER_TOKEN);
				if (token != null) {
					mToken = token;
					mTokenSecret = conn.getHeaderField(HEADER_TOKEN_SECRET);
				}
				return response;
			}
			throw toException(method, url, status, response);
		} catch (SocketTimeoutException e) {
			throw new ServiceTimeoutException(method + " " + url + " timed out", e);
		} catch (ConnectException e) {
			throw new ServiceTimeoutException(method + " " + url + " unreachable", e);
		} catch (IOException e) {
			throw new ServiceException(method + " " + url + " failed", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private byte[] multipart(List<Parameter> params, List<FileInputStreamParameter> files) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			for (Parameter p : params) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + p.getName() + "\"\r\n\r\n").getBytes("UTF-8"));
				out.write(String.valueOf(p.getValue() == null ? "" : p.getValue()).getBytes("UTF-8"));
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		for (FileInputStreamParameter f : files) {
			String type = f.getMimeType() != null ? f.getMimeType() : "application/octet-stream";
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + f.getName() + "\"; filename=\""
					+ f.getFilename() + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = f.getValue();
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	/**
	 * Exception for an error status. The body may hold an array (or one object) of
	 * {"object_type":"error","errorcode":...,"field":...,"value":...}.
	 */
	private ServiceException toException(String method, String url, int status, String response) {
		Log.w(LOG_TAG, method + " " + url + " -> " + status + " " + response);
		JSONArray errors = null;
		String trimmed = response == null ? "" : response.trim();
		try {
			if (trimmed.startsWith("[")) {
				errors = new JSONArray(trimmed);
			} else if (trimmed.startsWith("{")) {
				errors = new JSONArray().put(new JSONObject(trimmed));
			}
		} catch (JSONException e) {
			errors = null;
		}
		JSONObject first = errors != null && errors.length() > 0 ? errors.optJSONObject(0) : null;
		String code = first != null ? first.optString("errorcode", null) : null;
		ServiceException ex;
		if (status == 401) {
			mToken = null;
			mTokenSecret = null;
			ex = new UnauthorizedException(code != null ? code : "Unauthorized");
		} else if (status == 404) {
			ex = new NotFoundException(code != null ? code : "Not found: " + url);
		} else if (status >= 400 && status < 500 && status != 403 && code != null) {
			ValidationException ve = new ValidationException(code);
			String field = first.optString("field", null);
			if (field != null) {
				ve.validationField = field;
				ve.responseBody = field + ":" + first.optString("value", "");
			}
			ex = ve;
		} else {
			ex = new ServiceException(method + " " + url + " failed with HTTP " + status);
		}
		ex.setReason(status);
		ex.setErrorArray(errors);
		return ex;
	}
}
