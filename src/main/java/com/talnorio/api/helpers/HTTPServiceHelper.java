/*
 * Helpers for HTTP calls: reading a response stream into text, and HMAC-SHA1 signing of requests
 * in OAuth style. sign adds any missing oauth_* parameters, sorts the whole list, builds a base
 * string from the method, the URL and the encoded parameters, and appends the Base64 HMAC as
 * oauth_signature. createAuthHeader calls sign and copies the values it produced into an
 * Authorization header. The caller's parameter list is changed in place.
 */
package com.talnorio.api.helpers;

import com.talnorio.api.Parameter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Class contains helper methods to read server responses and to sign
 * HTTP requests with OAuth.
 */
public class HTTPServiceHelper {
    private static final String LOG_TAG = "TalnoRio.HTTPClientHelper";

    /**
     * Consumer key that sign puts into the signed parameters and createAuthHeader writes into the
     * header.
     */
    private static final String OAUTH_CONSUMER_KEY = "YOUR_OAUTH_CONSUMER_KEY";

    private static final Comparator<Parameter> iComparator = new ParametersAlphabeticOrderComporator();

    /**
     * Converts input stream to string.
     *
     * <pre>
     * <b>usage</b>:
     *       HttpResponse response =  client.execute(request);
     *       String responseString = convertStreamToString(response.getEntity().getContent());
     * </pre>
     *
     * @param aIs input stream
     * @return string representation of the input stream contents
     * @throws IOException if some parsing error occurred
     */
    public static String convertStreamToString(InputStream aIs) throws IOException {
        String response;

        // A null stream yields an empty string rather than an exception.
        if (aIs != null) {
            StringBuilder sb = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(aIs, "UTF-8"), 8192);
                String line;
                // readLine drops each line terminator and one "\n" is appended instead, so
                // "a\r\nb" comes back as "a\nb\n".
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                // The stream is closed even when reading fails, so the caller must not read it
                // again.
                aIs.close();
            }
            response = sb.toString();
        } else {
            response = "";
        }
        return response;
    }

    /**
     * Method to sort parameters in alphabetical order. Sorting order is by name, then by value.
     *
     * @param aParameters list of parameters
     * @return list of parameters
     */
    public static List<Parameter> sortInAlbhabeticOrder(List<Parameter> aParameters) {
        // Sorts in place and returns the same list, so the caller's list is reordered too.
        Collections.sort(aParameters, iComparator);
        return aParameters;
    }

    /**
     * Method to generate OAuth signature for the given URL and parameters.
     *
     * @param aUrl WebService URL
     * @param aHttpMethod http method
     * @param aParameters list of parameters
     * @param aSecret secret string to generate signature
     * @param aOAthToken token obtained during authentification process
     * @return list of resulting parameters including signature, or null if signing is not possible
     */
    public static List<Parameter> sign(String aUrl, String aHttpMethod, List<Parameter> aParameters, String aSecret,
                                       String aOAthToken) {
        long timestamp = System.currentTimeMillis() / 1000;
        Random rand = new Random();
        // The nonce is a random int added to the timestamp, so it may be negative; for example -5
        // plus 1000 gives "995".
        String nonce = String.valueOf(rand.nextInt() + timestamp);
        String authtimestamp = String.valueOf(timestamp);
        boolean isNonce = false;
        boolean isTimestamp = false;
        boolean isConsumerKey = false;
        boolean isSignatureMethod = false;
        boolean isOAuthVersion = false;

        // A null list is replaced by a new one so the oauth entries can still be added.
        if (aParameters == null) {
            aParameters = new ArrayList<Parameter>();
        }

        // Keeps any of these five that the caller already supplied; only the missing ones are
        // added below.
        for (final Parameter parameter : aParameters) {
            if (parameter.getName().equals("oauth_nonce")) {
                isNonce = true;
            } else if (parameter.getName().equals("oauth_timestamp")) {
                isTimestamp = true;
            } else if (parameter.getName().equals("oauth_consumer_key")) {
                isConsumerKey = true;
            } else if (parameter.getName().equals("oauth_signature_method")) {
                isSignatureMethod = true;
            } else if (parameter.getName().equals("oauth_version")) {
                isOAuthVersion = true;
            }
        }
        if (!isNonce) {
            aParameters.add(new Parameter("oauth_nonce", nonce));
        }
        if (!isTimestamp) {
            aParameters.add(new Parameter("oauth_timestamp", authtimestamp));
        }
        if (!isConsumerKey) {
            aParameters.add(new Parameter("oauth_consumer_key", OAUTH_CONSUMER_KEY));
        }
        if (!isSignatureMethod) {
            aParameters.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
        }
        if (!isOAuthVersion) {
            aParameters.add(new Parameter("oauth_version", "1.0"));
        }
        // The token is appended whenever one is given; no earlier scan checks for it.
        if (aOAthToken != null) {
            aParameters.add(new Parameter("oauth_token", aOAthToken));
        }

        // Sorting happens before the signature is added, so oauth_signature ends up last in the
        // returned list rather than in order.
        List<Parameter> orderedParams = sortInAlbhabeticOrder(aParameters);
        StringBuffer paramsBuffer = new StringBuffer();
        for (final Parameter parameter : orderedParams) {
            // Names and values are trimmed and form-encoded, with "%7E" turned back into "~" in
            // values; a null value is written as a bare "name=" with the name left unencoded.
            if (parameter.getValue() != null) {
                paramsBuffer.append(URLEncoder.encode(parameter.getName().toString().trim())).append("=")
                        .append(URLEncoder.encode(parameter.getValue().toString().trim()).replaceAll("%7E", "~")).append(
                                "&");
            } else {
                paramsBuffer.append(parameter.getName().toString()).append("=").append("&");
            }
        }
        // Drops the trailing "&"; the list always holds at least the five oauth entries, so the
        // buffer is never empty here.
        paramsBuffer.deleteCharAt(paramsBuffer.length() - 1);

        // The base string joins the method as given, the encoded URL and the encoded parameter
        // string with "&"; "+" becomes "%20" before the second encoding, so a value "a b" goes
        // "a+b", then "a%20b", then "a%2520b".
        String base = aHttpMethod + "&" + URLEncoder.encode(aUrl) + "&" + URLEncoder.encode(
                paramsBuffer.toString().replaceAll("\\+", "%20").replaceAll("\\*", "%2A").replaceAll("<", "%3C")
                        .replaceAll(">", "%3E").trim()).replaceAll("%7E", "~");

        // The whole secret string, in the platform default charset, is the HMAC key; nothing else
        // is joined to it.
        byte[] keyBytes = aSecret.getBytes();
        SecretKey key = new SecretKeySpec(keyBytes, "HMAC_SHA1");

        Mac hmac;
        try {
            // Either failure below returns null instead of throwing.
            hmac = Mac.getInstance("HmacSHA1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        try {
            hmac.init(key);
        } catch (InvalidKeyException e) {
            return null;
        }

        // An HMAC-SHA1 digest is 20 bytes, so the Base64 signature is 28 characters ending in one
        // "=".
        String signature = new String(Base64.encodeBase64(hmac.doFinal(base.getBytes()))).trim();
        aParameters.add(new Parameter("oauth_signature", signature));
        return aParameters;
    }

    /**
     * Creates http authentification header with oauth signature
     *
     * @param aUrl WebService URL
     * @param aHttpMethod http method
     * @param aParameters list of parameters
     * @param secret secret string to generate signature
     * @param oAuthToken token obtained during authentification process, may be null
     * @return Authorization header
     */
    public static Header createAuthHeader(String aUrl, String aHttpMethod, List<Parameter> aParameters, String secret,
                                          String oAuthToken) {
        // The nonce, timestamp and signature come from the signed list, so the header carries
        // exactly the values that were signed, including any the caller supplied.
        List<Parameter> params = sign(aUrl, aHttpMethod, aParameters, secret, oAuthToken);
        String nonce = "";
        String authtimestamp = "";
        String signature = "";

        for (final Parameter parameter : params) {
            if (parameter.getName().equals("oauth_nonce")) {
                nonce = parameter.getValue().toString();
            } else if (parameter.getName().equals("oauth_timestamp")) {
                authtimestamp = parameter.getValue().toString();
            } else if (parameter.getName().equals("oauth_signature")) {
                signature = parameter.getValue().toString();
            }
        }

        // oauth_token appears in the header only when a token is given; consumer key, signature
        // method and version are written from constants, not read from the list.
        if (oAuthToken != null) {
            return new BasicHeader("Authorization", String.format(
                    "OAuth realm=\"\", oauth_nonce=\"%s\", oauth_timestamp=\"%s\", oauth_consumer_key=\"%s\", oauth_signature_method=\"%s\",oauth_signature=\"%s\", oauth_version=\"%s\",oauth_token=\"%s\"",
                    nonce, authtimestamp, OAUTH_CONSUMER_KEY, "HMAC-SHA1", signature, "1.0", oAuthToken));
        } else {
            return new BasicHeader("Authorization", String.format(
                    "OAuth realm=\"\", oauth_nonce=\"%s\", oauth_timestamp=\"%s\", oauth_consumer_key=\"%s\", oauth_signature_method=\"%s\",oauth_signature=\"%s\", oauth_version=\"%s\"",
                    nonce, authtimestamp, OAUTH_CONSUMER_KEY, "HMAC-SHA1", signature, "1.0"));
        }
    }

    /**
     * Orders parameters by name, then by trimmed value, on the raw strings before any encoding.
     */
    private static class ParametersAlphabeticOrderComporator implements Comparator<Parameter> {
        @Override
        public int compare(Parameter object1, Parameter object2) {

            int result = compareStrings(object1.getName(), object2.getName());
            if (result == 0) {
                result = compareStrings(object1.getValue().toString().trim(), object2.getValue().toString().trim());
            }

            return result;
        }

        private int compareStrings(String aString1, String aString2) {
            // Compares char by char up to the shorter length and returns -1, 0 or 1; for example
            // "oauth_nonce" against "oauth_token" first differs at index 6, where 'n' is below
            // 't', giving -1.
            int minLength = aString1.length() < aString2.length() ? aString1.length() : aString2.length();

            for (int i = 0; i < minLength; i++) {
                if (aString1.charAt(i) < aString2.charAt(i)) {
                    return -1;
                } else if (aString1.charAt(i) > aString2.charAt(i)) {
                    return 1;
                }
            }
            // Equal prefix: the shorter string goes first
            if (aString1.length() < aString2.length()) {
                return -1;
            }
            return aString1.length() > aString2.length() ? 1 : 0;
        }
    }

}
