/*
 * Feeds contact rows from a database cursor into ContactListItemView rows, converting each row to
 * a person through CursorResourceConversation with the shared model. Selection is tracked in a
 * separate in-memory list, and filtering goes to the filter query provider when one is set. Mode 0
 * enables checkboxes, as in the list-based contact adapter.
 */
package com.obmeza.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;

import com.obmeza.android.R;
import com.obmeza.android.views.ContactListItemView;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.cache.Model;
import com.talnorio.cache.db.helpers.CursorResourceConversation;

import java.util.ArrayList;
import java.util.List;

public class ContactQueryAdapter extends CursorAdapter implements Filterable {

	private static final String LOG_TAG = ContactQueryAdapter.class.toString();

	private List<IPerson> selected;
	private boolean hasCheckbox;
	private int mode;
	private Model mModel;

	public ContactQueryAdapter(Context context, Model model, Cursor c, int displayMode) {
		super(context, c);
		mode = displayMode;
		mModel = model;
		selected = new ArrayList<IPerson>();
		if (displayMode == 0) {
			this.hasCheckbox = true;
		}
	}
	public ContactQueryAdapter(Context context, Model model, Cursor c) {
		this(context, model, c, 0);
	}


	/**
	 * Don't allow multiple selections on views without a checkbox
	 */
	public void setHasCheckbox(boolean hasCheckbox) {
		this.hasCheckbox = hasCheckbox;
	}

	public List<IPerson> getSelectedPeople() {
		return selected;
	}

	public void addSelected(IPerson p) {
		selected.add(p);
	}

	public void removeSelected(IPerson p) {
		selected.remove(p);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ContactListItemView plv = (ContactListItemView) view;
		IPerson person = CursorResourceConversation.personFromCursor(cursor, mModel);
		// A person with no id gets a placeholder display name and is marked as an imported
		// contact. The name is the click_to_select string when a phone is present, otherwise
		// click_to_select_email.
		if (person != null && person.getId() == null) {
			int resId = (person.getPhone() != null) ? R.string.click_to_select : R.string.click_to_select_email; 
			person.setDisplayName(context.getResources().getString(resId));
			person.setIsImported(true);
			person.setContactType(IPerson.CONTACT_TYPE_BOBSLED_IMPORTED);
		}
		plv.setPerson(person, selected.contains(person), hasCheckbox, mode);
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		ContactListItemView view = (ContactListItemView) View.inflate(context, R.layout.contact_list_item, null);
		return view;
	}
	
	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		ContactListItemView plv = (ContactListItemView) View.inflate(context, R.layout.contact_list_item, null);
		return plv;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Without a provider the current cursor is returned unchanged, so filtering has no effect
		// on the rows.
		if (getFilterQueryProvider() != null) { 
			return getFilterQueryProvider().runQuery(constraint); 
		} 
		return getCursor(); 
	}

	@Override
	public CharSequence convertToString(Cursor cursor) { 
		IPerson person = CursorResourceConversation.personFromCursor(cursor, mModel);
		return (person == null) ? null : person.getDisplayName();
	} 
}
