/*
 * Wraps HTTPS calls for four server jobs: getting an upload URL, writing file bytes to a given
 * upload URL, asking for a video transcode in a conversation, and reading a task's status. Each
 * public method checks its arguments first and, if one fails, returns an invalid-argument response
 * without any network traffic. Otherwise it builds the address from serverUrl and keeps the
 * connection in the inherited conn field. On HTTP 200 it reads the body and hands it to a private
 * parser; other codes and exceptions go to inherited handlers. The finally close() releases the
 * shared conn and stream fields, so calls on one instance must not overlap.
 */
package com.obnezo.sdk.server;

import android.net.Uri;
import android.text.TextUtils;

import java.io.DataOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemConnection extends ServerConnection 
{

	/**
	 * The second argument is a fixed label passed to ServerConnection.
	 */
	public SystemConnection(String serverUrl) 
	{
		super(serverUrl, "idtm_SystemConnection");
	}
	
	/**
	 * Each key is used both to read the server's JSON and to store the value in the returned
	 * ResponseData, so callers read results under the same names.
	 */
	private static final String OBJECT_URL = "object_url";
	private static final String UPLOAD_URL = "upload_url";
	private static final String MESSAGE_ID = "message_id";
	private static final String STATUS = "status";
	
	/**
	 * Checks run in order data, extension, contentType, and the first failure is returned; e.g.
	 * extension "jpg" and contentType "image/jpeg" give GET
	 * serverUrl/system/upload/url?extension=jpg&content_type=image%2Fjpeg, with Uri.Builder
	 * encoding the query values.
	 */
	public ResponseData uploadUrl (OAuthData data, String extension, String contentType)
	{
		ResponseData rc = null;
		
		if(data == null)
		{		
			rc = invalidArgumentResponse("data cannot be null.");
		}
		else if((extension == null) || (extension.length() == 0))
		{
			rc = invalidArgumentResponse("extention cannot not be null or empty");
		}
		else if((contentType == null) || (contentType.length() == 0))
		{
			rc = invalidArgumentResponse("contentType cannot not be null or empty");
		}
		else
		{
			try
			{
				// system/upload/url?extension=[extension]&content_type=[content_type]
				
				Uri.Builder builder = Uri.parse(this.serverUrl).buildUpon();
        		builder.appendPath("system");
        		builder.appendPath("upload");
        		builder.appendPath("url");
        		builder.appendQueryParameter("extension", extension);
        		builder.appendQueryParameter("content_type", contentType);
        		Uri u = builder.build();
    			
    			// Kept in the field so that close() in the finally block can release it whatever
    			// path is taken.
    			this.conn = this.createGetConnection(u.toString());
        	
        		this.setSessionToken(conn, data);
        		
        		this.conn.connect();
        		
	    		int responseCode = this.conn.getResponseCode();
	    		
	    		switch (responseCode)
	    		{
	    		case HttpsURLConnection.HTTP_OK:
	    			in = conn.getInputStream();
	    		   	String responseData = readInputStream(in);
	    		   	rc = handleUploadUrlOk(responseData);
	    			break;
	    		default:
	    			// Any code other than exactly 200, including other 2xx codes, is treated as an
	    			// error.
	    			rc = this.handleErrorResponse("uploadUrl", responseCode, this.conn);
	    			break;
	    		}
			}
			catch(Exception e)
			{
				rc = this.handleException(e);
			}
			finally
			{
				this.close();
			}
		}
		
		return(rc);
	}
	
	/**
	 * Uploads the file bytes to the given upload URL with an AWS PUT connection.
	 * 
	 * @param data
	 * @param uploadUrl
	 * @param mimeType
	 * @param file
	 * @return
	 */
	public ResponseData uploadFile(OAuthData data, String uploadUrl, String mimeType, byte[] file)
	{
		ResponseData rc = null;
		
		if(data == null)
		{		
			rc = invalidArgumentResponse("data cannot be null.");
		}
		else if((file == null) || (file.length == 0))
		{
			rc = invalidArgumentResponse("Image data cannot be null or empty.");
		}
		else if((mimeType == null) || (mimeType.length() == 0))
		{
			rc = invalidArgumentResponse("mimeType cannot be null or empty");
		}
		else if((uploadUrl == null) || (uploadUrl.length() == 0))
		{
			rc = invalidArgumentResponse("uploadUrl cannot be null or empty");
		}
		else if(!data.containsToken())
		{
			rc = this.notLoggedInResponse();
		}
		else
		{
			try
			{
				// Validation order is data, file, mimeType, uploadUrl, then the login check, so an
				// empty file is reported before a missing token.
				this.conn = this.createAWSPutConnection(uploadUrl, mimeType);

				DataOutputStream request = new DataOutputStream(conn.getOutputStream());

				// The whole body must be written and the stream closed before getResponseCode,
				// which waits for the server's reply.
				request.write(file);				
				request.close();
					
				
		    	int responseCode = conn.getResponseCode();
		        
		    	switch (responseCode)
		    	{
	    		case HttpsURLConnection.HTTP_OK:
	    			in = conn.getInputStream();
	    		   	String responseData = readInputStream(in);
	    		   	// The reply body is read but handleUploadFileOK ignores it and returns a bare
	    		   	// 200.
	    		   	rc = this.handleUploadFileOK(responseData);
	    			break;
	    		default:
	    			// No response code is passed on, so the caller cannot tell which error status
	    			// the upload got.
	    			rc = this.handleUploadFileErrorResponse();
	    			break;
		    	}
			}		    		
			catch(Exception e)
			{
				rc = this.handleException(e);
			}
			finally
			{
				this.close();
			}
		}
		
		return(rc);
	}
	
	/**
	 * Asks the server to transcode the video at the given media url.
	 * 
	 * @param data
	 * @param conversationId
	 * @param mediaUrl
	 * @return
	 */
	public ResponseData transcodeVideo(OAuthData data, String conversationId, String mediaUrl)
	{
		ResponseData rc = null;
		
		if(data == null)
		{		
			rc = invalidArgumentResponse("data cannot be null.");
		}
		else if(TextUtils.isEmpty(mediaUrl))
		{
			rc = this.invalidArgumentResponse("Url cannot not be null or empty");
		}
		else if(TextUtils.isEmpty(conversationId))
		{
			rc = this.invalidArgumentResponse("conversationId cannot not be null or empty");
		}		
		else
		{
			try
			{
				Uri.Builder builder = Uri.parse(this.serverUrl).buildUpon();
        		builder.appendPath("conversations");
        		// appendPath encodes conversationId as a single path segment, giving
        		// conversations/{id}/messages/transcoder.
        		builder.appendPath(conversationId);
        		builder.appendPath("messages");
        		builder.appendPath("transcoder");
        		Uri u = builder.build();
        		
        		String jsonParams = null;
        		try 
        		{
        			JSONObject json = new JSONObject();
        			json.put("media_url", mediaUrl);
					jsonParams = json.toString();
				} 
        		catch (JSONException e) 
        		{
					// This early return still runs the outer finally, and close() runs there
					// before any connection has been made.
					return(new ResponseData(-13, e));
				}	
    			
    			this.conn = this.createJSONPostConnection(u.toString());
    			
    			this.setSessionToken(this.conn, data);
    			
    			// The JSON body, e.g. {"media_url":"…"}, is written as UTF-8 bytes before connect
    			// and before the response is read.
    			out = conn.getOutputStream();
    			out.write(jsonParams.getBytes("UTF-8"));
    			out.close();
    			
        		this.conn.connect();
        		
	    		int responseCode = this.conn.getResponseCode();
	    		
	    		switch (responseCode)
	    		{
	    		case HttpsURLConnection.HTTP_OK:
	    			in = conn.getInputStream();
	    		   	String responseData = readInputStream(in);
	    		   	rc = handleTranscodeVideoOk(responseData);
	    			break;
	    		default:
	    			rc = this.handleErrorResponse("TranscodeVideo", responseCode, this.conn);
	    			break;
	    		}
			}
			catch(Exception e)
			{
				rc = this.handleException(e);
			}
			finally
			{
				this.close();
			}
		}
		
		return(rc);
	}
		
	public ResponseData queryTaskStatus(OAuthData data, String taskId)
	{
		ResponseData rc = null;
		
		if(data == null)
		{		
			// Builds GET serverUrl/system/task/{taskId}, with taskId encoded as one path segment.
			rc = invalidArgumentResponse("data cannot be null.");
		}
		else if((taskId == null) || (taskId.isEmpty()))
		{
			rc = invalidArgumentResponse("Task id cannot not be null or empty");
		}
		else
		{
			try
			{
				// system/task/$TASK_ID
				
				Uri.Builder builder = Uri.parse(this.serverUrl).buildUpon();
        		builder.appendPath("system");
        		builder.appendPath("task");
        		builder.appendPath(taskId);
        		Uri u = builder.build();
    			
    			this.conn = this.createGetConnection(u.toString());
        	
        		this.setSessionToken(conn, data);
        		
        		this.conn.connect();
        		
	    		int responseCode = this.conn.getResponseCode();
	    		
	    		switch (responseCode)
	    		{
	    		case HttpsURLConnection.HTTP_OK:
	    			in = conn.getInputStream();
	    		   	String responseData = readInputStream(in);
	    		   	rc = handleQueryTaskStatusOk(responseData);
	    			break;
	    		default:
	    			rc = this.handleErrorResponse("queryTaskStatus", responseCode, this.conn);
	    			break;
	    		}
			}
			catch(Exception e)
			{
				rc = this.handleException(e);
			}
			finally
			{
				this.close();
			}
		}
		
		return(rc);
	}
	
	// PRIVATE METHODS
	
	private ResponseData handleUploadFileOK(String data) throws JSONException
	{
		ResponseData rc = new ResponseData(HttpsURLConnection.HTTP_OK);
		
		return(rc);
	}
	
	private ResponseData handleUploadUrlOk(String responseData) throws JSONException
	{
		// Both values are copied into the result under the same key names they had in the server
		// reply.
		JSONObject json = new JSONObject(responseData);
		String uploadUrl = this.getString(UPLOAD_URL, json);
		String objectUrl = this.getString(OBJECT_URL, json);		
		
		ResponseData rc = new ResponseData(HttpsURLConnection.HTTP_OK);
		
		rc.put(UPLOAD_URL, uploadUrl);
		rc.put(OBJECT_URL, objectUrl);
		
		return(rc);
	}
	
	private ResponseData handleTranscodeVideoOk(String data) throws JSONException
	{
		ResponseData rc = new ResponseData(HttpsURLConnection.HTTP_OK);
		JSONObject json = new JSONObject(data);
		// getJSONObject and getString throw JSONException if "data" or message_id is missing;
		// transcodeVideo catches that and passes it to handleException.
		JSONObject jsonObj = json.getJSONObject("data");
		String message_id = jsonObj.getString(MESSAGE_ID);
		rc.put(MESSAGE_ID, message_id);
		return(rc);
	}
	
	private ResponseData handleQueryTaskStatusOk(String data) throws JSONException
	{
		ResponseData rc = new ResponseData(HttpsURLConnection.HTTP_OK);
		JSONObject json = new JSONObject(data);
		String status = this.getStringNotNull(STATUS, json);
		// "data" is optional, so url and thumbnail_url are put into the result only when the
		// object is present, while status is always put.
		JSONObject dataObj = json.optJSONObject("data");
		if(dataObj != null)
		{
			// optString returns an empty string for a missing key, so a data object without "url"
			// stores "" rather than null.
			String url = dataObj.optString("url");
			String thumbUrl = dataObj.optString("thumbnail_url");
			
			rc.put("url", url);
			rc.put("thumbnail_url", thumbUrl);
		}
		rc.put(STATUS, status);
		return(rc);
	}
}
