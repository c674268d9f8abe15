/*
 * Backs a contact list with an in-memory list of people and a separate list of selected people,
 * binding each entry to a ContactListItemView inflated from the contact list item layout. Methods
 * that change the people list call notifyDataSetChanged so the attached list redraws. Selection
 * changes do not notify, so the caller must refresh for checkmarks to update. Display mode 0 turns
 * on checkboxes at construction, and setHasCheckbox and setHasDeleteButton change how rows are
 * bound on their next getView.
 */
package com.obmeza.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obmeza.android.R;
import com.obmeza.android.views.ContactListItemView;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IPerson;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends BaseAdapter {

	private static final String LOG_TAG = ContactAdapter.class.toString();

	private List<IPerson> people;
	private List<Person> selected;
	private Context context;
	private boolean hasCheckbox;
	private boolean hasDeleteButton = false;
	/**
	 * Lets the anonymous delete listener in getView reach this adapter.
	 */
	private ContactAdapter adapter = this;

	/** Display mode passed to each item view; mode 0 shows a checkbox by default */  
	private int mode;


	/**
	 * 
	 * @param displayMode person display formatting mode
	 * @param ctx context used to inflate the item views
	 */
	public ContactAdapter(int displayMode, Context ctx) {
		this.context = ctx;
		this.mode = displayMode;
		this.selected = new ArrayList<Person>();
		// Only mode 0 turns checkboxes on here; other modes leave it false until setHasCheckbox is
		// called.
		if (displayMode == 0) {
			this.hasCheckbox = true;
		}
		this.people = new ArrayList<IPerson>();
	}
	
	public ContactAdapter(Context ctx) {
		this(0, ctx);
	}


	/**
	 * Don't allow multiple selections on views without a checkbox
	 */
	public void setHasCheckbox(boolean hasCheckbox) {
		this.hasCheckbox = hasCheckbox;
	}
	
	public void setHasDeleteButton(boolean hasDeleteButton) {
		this.hasDeleteButton = hasDeleteButton;
	}

	public List<IPerson> getPeople() {
		return people;
	}
	
	public List<Person> getSelectedPeople() {
		return selected;
	}

	/**
	 * Keeps the given list itself, so later adds and removes through this adapter change the
	 * caller's list too.
	 */
	public void setPeople(List<IPerson> people) {
		this.people = people;
		this.notifyDataSetChanged();
	}

	public void addPeople(List<IPerson> people) {
		if (this.people == null) {
			setPeople(people);
		} else {
			this.people.addAll(people);
			this.notifyDataSetChanged();
		}
	}

	public void addPerson(IPerson person) {
		if (people == null) {
			people = new ArrayList<IPerson>();
		}
		people.add(person);
		this.notifyDataSetChanged();
	}

	public void addSelected(Person p) {
		selected.add(p);
	}

	public void removeSelected(Person p) {
		selected.remove(p);
	}
	
	public void removePerson(IPerson p) {
		people.remove(p);
		this.notifyDataSetChanged();
	}
	
	public void removePersonByContactid(String contactid) {
		// Matches an entry whose phone or user name equals the id, and only the first match is
		// removed. Breaking right after the removal stops the for-each loop from advancing over
		// the changed list, which would throw ConcurrentModificationException.
		for (IPerson p : people) {
			if ((p.getPhone()!=null && p.getPhone().equals(contactid)) ||
				(p.getUserName()!=null && p.getUserName().equals(contactid))) {
				this.removePerson(p);
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return people == null ? 0 : people.size();
	}

	@Override
	public IPerson getItem(int position) {
		IPerson person = null;
		try {
			// An out-of-range position is swallowed by the catch and yields null instead of
			// throwing.
			person = people != null ? people.get(position) : null;
		} catch (Exception ex) {
		}

		return person;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void clear() {
		if (people != null) {
			people.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		IPerson person = people.get(position);
		ContactListItemView plv;
		if (view == null) {
			plv = (ContactListItemView) View.inflate(context, R.layout.contact_list_item, null);
		} else {
			plv = (ContactListItemView)view;
		}
		// The checked state comes from equals-based membership in the selected list.
		plv.setPerson(person, selected.contains(person), hasCheckbox, mode);
		if (hasDeleteButton) {
			plv.setDeleteListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// The clicked view's tag is cast to Person and removed from the people list,
					// which also refreshes it.
					adapter.removePerson((Person)view.getTag());
				}
			});
		}

		return plv;
	}
}
