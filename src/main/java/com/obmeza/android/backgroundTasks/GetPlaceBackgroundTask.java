/*
 * Looks up a place by id in the local message store and delivers it to gotPlace, without asking
 * the service for it. The first cursor row, if present, is converted to an IPlace. An empty cursor
 * gives null, which is still delivered through onSuccess.
 */
package com.obmeza.android.backgroundTasks;

import android.database.Cursor;

import com.obmeza.android.activity.ServiceCaller;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.exceptions.ServiceTimeoutException;
import com.talnorio.api.resources.interfaces.IPlace;
import com.talnorio.cache.db.helpers.CursorResourceConversation;

public class GetPlaceBackgroundTask extends
		TalnoRioBackgroundTask<GetPlaceBackgroundTask.GetPlaceRequest, Void, IPlace> {

	private GetPlaceResponder caller;

	public interface GetPlaceResponder extends ServiceCaller {

		public void gettingPlace();

		public void gotPlace(IPlace iPlace);
	}

	public GetPlaceBackgroundTask(GetPlaceResponder serviceCaller) {
		super(serviceCaller);
		this.caller = serviceCaller;
	}

	@Override
	public IPlace doInBackground(GetPlaceRequest... inputs) {
		String id = inputs[0].id;
		this.caller.getTalnoRioApplication().getTalnoRioService();

		/*
		 * Get place from cache
		 */
		try {
			Cursor c = this.caller.getTalnoRioApplication().getModel()
					.getMessages().getMessagePlace(id);
			IPlace place = null;
			// Only the first row is read and any further rows are ignored. The cursor is closed
			// before returning whether or not a row was found.
			if (c.moveToFirst()) {
				place = CursorResourceConversation.placeFromCursor(c);
			}
			c.close();
			return place;
		} catch (ServiceTimeoutException ste) {
			this.setTimedOut(ste);
		} catch (ServiceException e) {
			this.setInError(e);
		}
		return null;
	}

	@Override
	public void onPreExecute() {
		this.caller.gettingPlace();
	}

	@Override
	public void onSuccess(IPlace result) {
		this.caller.gotPlace(result);
	}

	/**
	 * This is a non-static inner class, so it is created through a task instance, e.g. task.new
	 * GetPlaceRequest(id).
	 */
	public class GetPlaceRequest {
		public String id;

		public GetPlaceRequest(String id) {
			this.id = id;
		}
	}
}
