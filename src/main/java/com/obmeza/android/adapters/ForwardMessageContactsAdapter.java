/*
 * Holds the contacts picked as forward recipients and shows each in a ContactListItemView with a
 * delete action that removes it from the list. The forward button passed in is enabled or disabled
 * every time the list view asks for the count. That way it follows the list size without separate
 * bookkeeping.
 */
package com.obmeza.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.obmeza.android.R;
import com.obmeza.android.views.ContactListItemView;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IPerson;

import java.util.ArrayList;
import java.util.List;

public class ForwardMessageContactsAdapter extends BaseAdapter {
	
	private List<IPerson> mContacts = new ArrayList<IPerson>();
	private Context mContext;
	private Button mDoForward;
	
	public ForwardMessageContactsAdapter(Context context, Button forward) {
		mContext = context;
		mDoForward = forward;
	}
	
	public void addContact(IPerson contact) {
		// Duplicates, judged by equals, are ignored, but the list is still refreshed.
		if (!mContacts.contains(contact)) {
			mContacts.add(contact);
		}
		this.notifyDataSetChanged();
	}
	
	public void removePerson(IPerson p) {
		mContacts.remove(p);
		this.notifyDataSetChanged();
	}
	
	public List<IPerson> getSelectedContacts() {
		return mContacts;
	}

	@Override
	public int getCount() {
		// Side effect on every count query: the button is enabled only while at least one contact
		// remains.
		mDoForward.setEnabled(mContacts.size() > 0);
		return mContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return (position >= 0 && position < mContacts.size()) ? mContacts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return (position >= 0 && position < mContacts.size()) ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactListItemView contactListItem;
		
			if (convertView == null) {
				contactListItem = (ContactListItemView) View.inflate(mContext, R.layout.contact_list_item, null);
			} else {
				contactListItem = ((ContactListItemView)convertView);
			}
			IPerson contact = mContacts.get(position);
			// Rows are bound unselected and without a checkbox, in mode 0.
			contactListItem.setPerson(contact, false, false, 0);
			contactListItem.setDeleteListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// The clicked view's tag is cast to Person and removed, which also refreshes
					// the list.
					removePerson((Person)view.getTag());
				}
			});
		return contactListItem;
	}
}
