/*
 * Shares one fixed cache file named "photo" through a content URI so that another component can
 * write a picture into it. InsertPhotoTask later turns that file into a saved image, deletes the
 * cache file and reports a Uri or a failure to an InsertResponder on the UI thread. The file must
 * be written through openFile before the task runs. The query, insert, update, delete and getType
 * methods do nothing and return null or 0.
 */
package com.obmeza.android.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.obmeza.android.R;
import com.talnorio.api.utils.TalnoRioUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class PhotoContentProvider extends ContentProvider {

	private static final String LOG_TAG = PhotoContentProvider.class.toString();
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.obmeza.android.content.photocontentprovider");

	public static final String PHOTO = "photo";
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// The uri and mode are not read, so every request opens the same cache file read-write and
		// creates it if it is absent.
		File dir = getContext().getCacheDir();
		ParcelFileDescriptor parcel = ParcelFileDescriptor.open(new File(dir, PHOTO), ParcelFileDescriptor.MODE_READ_WRITE
			| ParcelFileDescriptor.MODE_CREATE);
		if (parcel == null) {
			throw new FileNotFoundException();
		}
		return parcel;
	}

	public interface InsertResponder
	{
		void photoInsertFailed();
		void photoInsertCreated(Uri data);
	}

	public static class InsertPhotoTask extends AsyncTask<Object, Object, Uri> {
		public static final String AUTHORITY = "media";
		private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";
		public static final Uri INTERNAL_CONTENT_URI = getContentUri("internal");
	    public static final Uri EXTERNAL_CONTENT_URI = getContentUri("external");
	    
	    public static Uri getContentUri(String volumeName) {
	        return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/images/media");
	    }	    
		
		private Context context;
		private InsertResponder responder;
		
		public InsertPhotoTask(Context context, InsertResponder responder) {
			this.context = context;
			this.responder = responder;
		}
		
		/**
		 * Saves the cached photo through TalnoRioUtils.rotateAndSaveImage and returns the saved
		 * path as a Uri, or null on any failure.
		 */
		@Override
		protected Uri doInBackground(Object... objects) {
			Uri result = null; 
			try {
				File dir = context.getCacheDir();
				String temp = dir.getAbsolutePath(); 
				// The same file that openFile hands out, located by its absolute path.
				String photoUrl = temp + "/" + PHOTO;
				ContentResolver cr = context.getContentResolver();
				String description = context.getString(R.string.brightkite_photo);
				String path = null;
				try {
					// If OutOfMemoryError is caught, path stays null and the task reports failure.
					path = TalnoRioUtils.rotateAndSaveImage(cr, photoUrl, description, 600);
				} catch (java.lang.OutOfMemoryError e) {
					// can happen when generating set of scaled images.
				}
				(new File(dir, PHOTO)).delete();
				// The cache file is removed whether or not saving worked, so a retry needs the
				// photo written again through openFile.
				if (path == null) {
					result = null;
				} else {
					result = Uri.parse(path);
				}				

			} catch (FileNotFoundException e) {
			} 			
			return result;// may be null!!!
		}
		
		@Override
		public void onPostExecute(Uri data)
		{
			// Runs on the UI thread. The responder is called without a null check, so it must be
			// non-null.
			if(data == null)
				responder.photoInsertFailed();
			else
				responder.photoInsertCreated(data);
		}
	}
}
