package com.obmeza.android.backgroundTasks;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.activity.ServiceCaller;
import com.obmeza.android.services.RequestQueueService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.db.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads SMS and MMS from the device providers and hands them in batches to the request queue. Rows
 * already marked imported are skipped, and the returned string is the first parameter passed back
 * unchanged.
 */
public class ImportConversationsBackgroundTask extends TalnoRioBackgroundTask<String, Void, String>
{
	public static interface ImportConversationResponder extends ServiceCaller {
		void importConversationDone(String history);
	}

	private static final String LOG_TAG = "TalnoRio."+ImportConversationsBackgroundTask.class.getSimpleName();
	private TalnoRioApplication app;
	private ImportConversationResponder caller;
	
	public ImportConversationsBackgroundTask(TalnoRioApplication app, ImportConversationResponder caller) {
		super(caller);
		this.caller = caller;
		this.app = app;
	}
	
	//Call the service with smaller chunks of data to support servers with
	//limited memory.
	private static final int sPagingSize = 75;

	/**
	 * A null or empty batch sends nothing. Without a request queue the batch is dropped, and any
	 * exception is swallowed so one failed batch does not stop the import.
	 */
	private void addToRequestQueue(JSONArray messages, Cursor c, List<String> messageList)
	{
		if (messages != null && messages.length() > 0)
		{
			try {
				JSONObject json = new JSONObject();
				json.put("messages", messages);
				
				RequestQueueService req = app.getRequestQueueService();
				if(req != null) {
					app.getRequestQueueService().importSmsFolders(json.toString(), messageList);
				}
			} catch (Exception e) {
			}
		}
	}
	
	//readAndImportMessages will read the cursor, pull messages into
	//chunks defined by pagingSize, and then hand each chunk to the
	//request queue until all messages have been imported.
	private void readAndImportMessages(Cursor c, boolean sendByMe, int pagingSize)
	{
		// A null or empty cursor imports nothing.
		if (c != null && c.moveToFirst())
		{
			String countryCode = TalnoRioUtils.getCountryDialingCode(app);
			try {
				JSONArray messages = null;
				List<String> messageList = null;
				int itemCount = 0;
				String number, body;
				long time, threadid, mid;
				Messages messagesCache = null;
				// Without the messages cache there is no duplicate check, messageList stays empty
				// and every row is sent.
				if(app != null && app.getModel() != null)
				{
					messagesCache = app.getModel().getMessages();
				}
				messages = new JSONArray();
				//call this once before the loop
				messageList = new ArrayList<String>(pagingSize);
				
				do {
					try {
						// A missing column throws IllegalArgumentException, which is caught below
						// and skips only this row.
						number = c.getString(c.getColumnIndexOrThrow("address"));
						if (number == null || number.startsWith("41414")) {
							continue; //Ignore messages sent to short-code carrier
							//responses, such as 4141414	
						}
						// Normalizing before hashing keeps the hash stable for the same message
						// across runs.
						number = TalnoRioUtils.normalizePhone(number, countryCode);
						
						body = c.getString(c.getColumnIndex("body"));
						if (number == null || number.trim().length() < 1 || body == null || body.trim().length() < 1)
						{
							continue;
						}
						time = c.getLong(c.getColumnIndex("date"));
						threadid = c.getLong(c.getColumnIndexOrThrow("thread_id"));
						mid = c.getLong(c.getColumnIndexOrThrow("_id"));
						
						boolean hasBeenProcessed;
					
						if(messagesCache != null) {
							// Number, body and time identify an SMS, so a row already imported is
							// not queued again.
							String md5 = TalnoRioUtils.getMd5ForSms(number, body, time);
							hasBeenProcessed = messagesCache.isMessageImported(md5);
							if (hasBeenProcessed)
							{
								continue;
							}
							//Group these for one Transaction, to process them later
							messageList.add(md5);
						}
						JSONObject message = new JSONObject();
						message.put("sent_by_me", sendByMe);
						message.put("thread_id", threadid);
						message.put("message_id", mid);
						message.put("body", body);
						message.put("address", number);
						message.put("createdon", time);
						messages.put(message);
						itemCount++;
					} catch (IllegalArgumentException iae) {
					} catch(JSONException e) {
					}
					// With pagingSize 75 and 160 valid rows, requests go out at rows 75 and 150,
					// and then at the last row with 10.
					if (itemCount < pagingSize && !c.isLast()) 
					{
						continue; //Call the server 1 time for every pagingSize messages or
						//until no more messages remain to be sent.
					}
						
					addToRequestQueue(messages, c, messageList);
					// The last batch is not reset, and itemCount is zeroed so the post-loop check
					// does not send it twice.
					if (!c.isLast()) {
						//Re-instantiate messages if we have more to add to the server
						messages = new JSONArray();
						messageList.clear();
					}
					itemCount = 0;
				} while (c.moveToNext());
				// Only reached when the final row left through a continue above, so the batch
				// check never ran for it.
				if(itemCount > 0) {
					//Send whatever remains after the last full chunk
					addToRequestQueue(messages, c, messageList);
				}
				
			} finally {
				c.close();
			}
				
		}
	}
	
	/**
	 * Sent SMS, then inbox SMS, then sent MMS, then inbox MMS, each newest first. isOnlySent drops
	 * both inbox reads.
	 */
	private void importSmsConversation(TalnoRioApplication app, boolean isOnlySent)
	{
		String[] projection = new String[] { "address", "body", "date", "thread_id", "_id" };
		Uri uri = Uri.parse("content://sms/sent");

		Cursor c = app.getContentResolver().query(uri, projection, null, null, "date DESC");
		readAndImportMessages(c, true, sPagingSize);
		
		if (!isOnlySent)
		{
			uri = Uri.parse("content://sms/inbox");

			c = app.getContentResolver().query(uri, projection, null, null, "date DESC");
			readAndImportMessages(c, false, sPagingSize);
		}
		
		readAndImportMmsMessages(true, false);
		if (!isOnlySent)
			readAndImportMmsMessages(false, false);
	}
	
	/**
	 * forSend picks the sent or inbox MMS folder. isMoveWindowBackward is only passed on to
	 * importMms.
	 */
	private void readAndImportMmsMessages(boolean forSend, boolean isMoveWindowBackward)
	{
		Cursor c=null;
		Cursor cPart=null;
		int idxThreadid =0;
		int idxDate = 0;
		int idxMessageID =0;
		int idxCt =0;
		int idxText=0;
		int idxData = 0;
		try
		{
			Uri mMessageUri;
			if (forSend)
			{
				mMessageUri = Uri.parse("content://mms/sent");
			}
			else 
			{
				mMessageUri = Uri.parse("content://mms/inbox");
			}
			
			String[] mProjection = {
					"_id",
					"date",
					"thread_id"
			};
			String mSelection;
			
			c = app.getContentResolver().query(mMessageUri, mProjection, null, null, "date DESC");
			
			if(c==null || !c.moveToFirst())
		    {
				return;
		    }
			
			Messages messagesCache = null;
			if (app != null && app.getModel() != null) {
				messagesCache = app.getModel().getMessages();
			}
			do{
				try
				{
				idxThreadid = c.getColumnIndexOrThrow("thread_id");
				long threadId = c.getLong(idxThreadid);
				idxMessageID = c.getColumnIndexOrThrow("_id");
				long messageID = c.getLong(idxMessageID);
				
				idxDate = c.getColumnIndex("date");
				long date = c.getLong(idxDate);
				// The MMS date column is in seconds, unlike SMS milliseconds, so 5 becomes 5000
				// here.
				date = date*1000;
				
				String address = getAddressNumber(messageID, forSend);
				// The thread id stands in for the body, so the duplicate check can run before any
				// parts are queried.
				String md5 = TalnoRioUtils.getMd5ForSms(address, String.valueOf(threadId), date); 
				if (messagesCache != null && messagesCache.isMessageImported(md5))
					continue;
				
				mSelection = "mid=" + messageID;
				Uri partURI = Uri.parse("content://mms/part");
				String[] projection = new String[] {"_id", "ct", "_data", "text"};
				String bodyPart = null;
				String dataPath = null;
				String contentType = null;
				String text = null;
				long size = 0;
				cPart = null;
				// Every part of the message is scanned, and a later part of the same kind
				// overwrites an earlier one, so at most one attachment is kept.
				try
				{
					cPart = app.getContentResolver().query(partURI, projection, mSelection, null, null);	
					if(cPart != null && cPart.moveToFirst())
					{
						do 
						{
							idxData = cPart.getColumnIndex("_data");
							idxText = cPart.getColumnIndex("text");
							idxCt = cPart.getColumnIndex("ct");
							String partId = cPart.getString(cPart.getColumnIndex("_id"));
							String type = cPart.getString(idxCt);
							if ("text/plain".equals(type)){
								String data = cPart.getString(idxData);
								if (data != null){
									text = getMmsText(partId);		
									bodyPart = text;
								}
								else {
									text =cPart.getString(idxText);
									bodyPart = text;
								}
							}
							else if(type != null && (type.contains("video") 
									|| type.contains("audio") || type.contains("octet"))) { 
								//video, audio and generic octet-stream parts
								dataPath = cPart.getString(idxData);
								File f = new File(dataPath);
								contentType = type;
								size = f.length();
								// The queue gets the part id, not the file path. A missing file
								// gives length 0 and the message is skipped below.
								dataPath = partId;
							}
							else if (type != null && type.contains("image")) {
								dataPath = cPart.getString(idxData);
								File f = new File(dataPath);
								size = f.length();
								contentType = type;
							
								//Only keep images that can actually be decoded.
								Bitmap bitmap = getMmsImage(partId);
								// An image that does not decode clears the attachment. The decoded
								// bitmap is only a check, so it is recycled at once.
								if(bitmap == null) {
									dataPath = null;
									contentType=null;
								} else {
									bitmap.recycle();
									dataPath = partId;
								}
							}
						}while (cPart.moveToNext());
					}
				}
				finally {
					if (cPart != null)
					{
						cPart.close();
					}
				}
				// An address is accepted only when it is non-empty and every character is really
				// dialable.
				boolean invalidAddress = true; 
				if(address != null && address.length() != 0) {
					invalidAddress = false;
					for(int i=0; i<address.length(); i++) {
						if(!PhoneNumberUtils.isReallyDialable(address.charAt(i))) {
							invalidAddress = true;
							break;
						}
					}
				}
				
				// A message with no attachment, such as text-only MMS, is never queued.
				if(!invalidAddress && dataPath != null && contentType != null
						&& size > 0) { 
					if (app.getRequestQueueService() != null){
						app.getRequestQueueService().importMms(forSend, String.valueOf(threadId), String.valueOf(messageID), bodyPart, address, date,
								dataPath, contentType, md5, size, isMoveWindowBackward);
					}
				}
				}
				catch (Exception e){}
			} while (c.moveToNext());
		}
		catch (Exception e){}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}
	
	/**
	 * Reads a text part as UTF-8. Line breaks are dropped because lines are joined with no
	 * separator, and an IO error returns whatever was read, possibly "".
	 */
	private String getMmsText(String id) {
		  Uri partURI = Uri.parse("content://mms/part/" + id);
		  InputStream is = null;
		  StringBuilder sb = new StringBuilder();
		  try {
		   is = app.getContentResolver().openInputStream(partURI);
		   if (is != null) {
		    InputStreamReader isr = new InputStreamReader(is, "UTF-8");
		    BufferedReader reader = new BufferedReader(isr);
		    String temp = reader.readLine();
		    while (temp != null) {
		     sb.append(temp);
		     temp = reader.readLine();
		    }
		   }
		  } catch (IOException e) {}
		  finally {
		   if (is != null) {
		    try {
		     is.close();
		    } catch (IOException e) {}
		   }
		  }
		  return sb.toString();
		 }
	 	
	 	/**
	 	 * Returns null when the stream fails or the data is not a decodable image. The caller owns
	 	 * the bitmap and must recycle it.
	 	 */
	 	private Bitmap getMmsImage(String id) {
		  Uri partURI = Uri.parse("content://mms/part/" + id);
		  InputStream is = null;
		  Bitmap bitmap = null;
		  try {
		   is = app.getContentResolver().openInputStream(partURI);
		   bitmap = BitmapFactory.decodeStream(is);
		  } catch (IOException e) {}
		  finally {
		   if (is != null) {
		    try {
		     is.close();
		    } catch (IOException e) {}
		   }
		  }
		  return bitmap;
		 }
	 	
	 	/**
	 	 * Looks up the message's address rows of the type chosen by sentByUser. An
	 	 * "insert-address-token" placeholder is replaced by an address from a type=151 row. The
	 	 * last non-null address is returned with separators stripped, or null if there is none.
	 	 */
	 	private String getAddressNumber(long id, boolean sentByUser)
	 	{
	 		String selectionAdd = "msg_id=? and type=?";
	 		String uriStr = MessageFormat.format("content://mms/{0}/addr", String.valueOf(id));
	 		Uri uriAddress = Uri.parse(uriStr);
	 		Cursor cAdd = null;
	 		String name = null;
	 		String[] mColumns = {"address"};

	 		Cursor addr2 = null;
	 		try
	 		{
	 			cAdd = app.getContentResolver().query(uriAddress, mColumns, selectionAdd,new String[]{String.valueOf(id), String.valueOf(sentByUser?151:137)}, null);
	 			 
	 			 if (cAdd != null && cAdd.moveToFirst()) 
	 			 {
	 				do{
	 				 String number = cAdd.getString(cAdd.getColumnIndex("address"));
	 				 if (number != null) 
	 				 {
	 					if (number.contentEquals("insert-address-token"))
	 					{
	 						 addr2 = app.getContentResolver().query(uriAddress, null,
	 					             "type=151", null, null);
	 						 if(addr2.moveToFirst())
	 						 {
	 							number = addr2.getString(addr2.getColumnIndex(mColumns[0]));
	 						 }
	 					}
	 					if (number != null){
	 						name = PhoneNumberUtils.stripSeparators(number);
	 					}
	 				 }
	 				}while (cAdd.moveToNext());
	 			 }
	 		}
	 		finally {
	 			if (cAdd != null)
	 			{
	 				cAdd.close();
	 			}
	 			if (addr2 != null){
	 				addr2.close();
	 			}
	 		}
	 		return name;
	 	}

	@Override
	protected void onServiceError() {}

	@Override
	public void onPreExecute() {}
	
	@Override
	public String doInBackground(String... params) 
	{
		String ret = null;
		boolean onlySent = false;
		boolean getReceivedRecent = false;
		// Without caller or app the task is cancelled and returns null.
		if (caller == null || app == null || caller.getTalnoRioApplication() == null){
			cancel(true);
		}
		else {
			try
			{
				// Only params[0] is read: "onlySent" skips inbox reads, "received_mms" imports
				// only inbox MMS with the window moved backward, and anything else does the full
				// import.
				onlySent = params != null && "onlySent".equals(params[0]);
				getReceivedRecent = params != null && "received_mms".equals(params[0]);
				// The class-level lock keeps imports from any instance from interleaving their
				// reads and duplicate checks.
				synchronized(ImportConversationsBackgroundTask.class)
				{
					// Nothing is imported unless the user approved SMS import.
					if (TalnoRioUtils.hasApprovedSMSImport(app))
					{

						if (getReceivedRecent)
						{
								readAndImportMmsMessages(/*read Received*/ false, true);							
						}
						else
						{
							importSmsConversation(app, onlySent);
						}
					}
				}
				
			}
			catch(ServiceTimeoutException ste) {
				setTimedOut(ste);
			}
			catch(ServiceException e) {
				setInError(e);
			}
			// The mode string is echoed back and reaches onSuccess as history.
			if (params != null){ret = params[0];}
		}
		return ret;
	}
	
	@Override
	public void onSuccess(String history) {
		if (caller != null)
		{
			caller.importConversationDone(history);
		}
	}
}
