package com.talnorio.api;

import java.util.List;

/**
 * HTTP transport of the TalnoRio API. Every request method returns the response body; HTTP
 * errors come out as ServiceException subclasses.
 */
public interface IHTTPService {

	String get(String url);

	String get(String url, List<Parameter> params);

	/**
	 * @param unsigned true for an outside service (magic words): no OAuth header is sent
	 */
	String get(String url, List<Parameter> params, boolean unsigned);

	String post(String url);

	String post(String url, List<Parameter> params);

	String post(String url, String body);

	String post(String url, List<Parameter> params, List<FileInputStreamParameter> files);

	String put(String url, List<Parameter> params);

	String put(String url, String body);

	String put(String url, List<Parameter> params, List<FileInputStreamParameter> files);

	String delete(String url);

	String delete(String url, List<Parameter> params);

	void setCredentials(String username, String password);

	void clearAuthentication();

	boolean isAuthenticated();

	boolean hasCredentials();

	String getOAuthToken();

	String getOAuthTokenSecret();
}
