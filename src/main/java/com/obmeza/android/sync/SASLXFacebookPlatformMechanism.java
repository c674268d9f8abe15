package com.obmeza.android.sync;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The X-FACEBOOK-PLATFORM SASL mechanism. FacebookConnectionHandler logs in with the application
 * id as user name and the Facebook access token as password. The server's challenge carries a
 * method and a nonce; the response echoes them together with the token, the api key, a call id
 * and the protocol version.
 */
public class SASLXFacebookPlatformMechanism extends SASLMechanism
{
	private String mApiKey;
	private String mAccessToken;

	public SASLXFacebookPlatformMechanism(SASLAuthentication saslAuthentication)
	{
		super(saslAuthentication);
	}

	@Override
	protected String getName()
	{
		return "X-FACEBOOK-PLATFORM";
	}

	@Override
	public void authenticate(String apiKey, String host, String accessToken)
			throws IOException, XMPPException
	{
		mApiKey = apiKey;
		mAccessToken = accessToken;
		hostname = host;
		// The first message has no initial response; the server answers with a challenge.
		getSASLAuthentication().send(new AuthMechanism(getName(), null));
	}

	@Override
	public void challengeReceived(String challenge) throws IOException
	{
		HashMap<String, String> values = new HashMap<String, String>();
		String decoded = challenge != null ? new String(
				StringUtils.decodeBase64(challenge), "UTF-8") : "";

		for (String pair : decoded.split("&"))
		{
			int index = pair.indexOf('=');

			if (index > 0)
			{
				values.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"),
						URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
			}
		}

		String response = "method=" + encode(values.get("method")) + "&nonce="
				+ encode(values.get("nonce")) + "&access_token="
				+ encode(mAccessToken) + "&api_key=" + encode(mApiKey)
				+ "&call_id=" + (System.currentTimeMillis() / 1000) + "&v=1.0";
		getSASLAuthentication().send(
				new Response(StringUtils.encodeBase64(
						response.getBytes("UTF-8"), false)));
	}

	private static String encode(String value) throws IOException
	{
		return value != null ? URLEncoder.encode(value, "UTF-8") : "";
	}
}
