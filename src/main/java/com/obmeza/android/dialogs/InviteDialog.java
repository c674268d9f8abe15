/*
 * Shows a full-screen dimmed dialog of contacts that the user can tick, then sends them
 * invitations by phone number (mode 0) or email (mode 1). Contacts are loaded on a worker thread
 * and handed to the adapter on the UI thread. The invite call also runs on a worker thread, and
 * its progress dialog, failure dialog and success toast are posted back through runOnUiThread.
 * Every UI step casts the context to Activity, so it must be one. The ticked contacts live in the
 * adapter's selection list, which the invite button reads.
 */
package com.obmeza.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeza.android.R;
import com.obmeza.android.activity.dialogs.DialogHelper;
import com.talnorio.api.IHDMessagingService;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.cache.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InviteDialog {

	private IHDMessagingService mService;
	private Context mContext;
	private ProgressDialog mCurrentProgressDialog;
	private Model mModel;

	public InviteDialog(Context context, Model model, IHDMessagingService service) {
		mContext = context;
		mModel = model;
		mService = service;
	}

	/**
	 * Full-screen, top-aligned, with half dimming behind it. It can be cancelled with the back
	 * key.
	 */
	private static final Dialog createOverlayDialog(final Context ctx) {

		final Dialog dlg = new Dialog(ctx,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		final Window window = dlg.getWindow();
		window.setGravity(Gravity.TOP);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		final WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.dimAmount = 0.5f;
		wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		dlg.setTitle(null);
		dlg.setCancelable(true);
		return dlg;
	}

	public void showInvite(int mode) {
		final Dialog dlg = createOverlayDialog(mContext);
		final View v = LayoutInflater.from(mContext).inflate(
				R.layout.invite_contact_list, null);
		// The progress bar stays visible until the worker thread posts the loaded contacts.
		v.findViewById(R.id.contact_list_progressbar).setVisibility(View.VISIBLE);
		dlg.setContentView(v);
		

		// Starts with no list, so getCount is 0 until setContacts runs.
		final ContactAdapter adapter = new ContactAdapter(mode, null);
		
		Thread t = new Thread() {
			
			@Override
			public void run() {
				List<IPerson> contacts = null;
				// Any mode other than 0 or 1 leaves contacts null, so setContacts keeps the list
				// empty and only the progress bar is hidden.
				if (mode == 0) {
					contacts = mModel.getContacts().getNonBobsledContacts();
				} else if (mode == 1) {
					contacts = mModel.getContacts().getNonBobsledContactsWithEmail();
				}
				final List<IPerson> fetched = contacts;
				((Activity)mContext).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						adapter.setContacts(fetched);
						v.findViewById(R.id.contact_list_progressbar).setVisibility(View.GONE);
					}
				});
			};
		};
		t.start();
		
		final ListView contactListView = (ListView) v
				.findViewById(android.R.id.list);
		contactListView.setAdapter(adapter);
		contactListView.setCacheColorHint(mContext.getResources().getColor(R.color.list_view_hint));

		Button invite = (Button) v.findViewById(R.id.invite_contactlist_invite_btn);
		Button cancel = (Button) v.findViewById(R.id.invite_contactlist_cancel_btn);

		invite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing ticked, a toast is shown and the dialog stays open.
				if (!adapter.mSelectedContacts.isEmpty()) {

					dlg.dismiss();

					final ArrayList<String> inviteParams = new ArrayList<String>();

					// Maps each phone number or email sent to a display name so that failed ids
					// can be shown as names. Equal values collapse into one key, so two contacts
					// sharing a phone count once in the plural messages.
					final HashMap<String, String> personNames = new HashMap<String, String>();

					for (IPerson contact : adapter.mSelectedContacts) {
						String value = null;
						switch (mode) {
						case 0: {
							value = contact.getPhone();
							inviteParams.add(value);
							personNames.put(value, contact.getDisplayName());
							break;
						}
						case 1: {
							value = contact.getEmail();
							inviteParams.add(value);
							personNames.put(value, contact.getDisplayName());
							break;
						}
						}
					}
					
					// The progress is posted to the UI queue before the thread starts, so it is
					// shown before the later dismissProgress runs.
					showCancellableProgress(mContext.getResources().getQuantityString(R.plurals.invite_sending_text, personNames.size()));

					(new Thread() {

						@Override
						public void run() {
							try {
								// The returned ids are compared with the sent values through
								// personNames. A null or empty list is treated as full success.
								List<String> failedIds = mService.inviteFriends(mode, inviteParams);
								dismissProgress();
								if (failedIds != null && !failedIds.isEmpty()) {
									final StringBuffer failedToInviteNames = new StringBuffer(); 
									// Builds a comma-separated list, e.g. ids [a, b] gives "Ann,
									// Bob". The separator is added only before a name that follows
									// another, so ids without a known name are simply skipped.
									for (Iterator<String> i = failedIds.iterator(); i.hasNext(); ) {
										String id = i.next();
										if (id != null) {	
											String name = personNames.get(id);
											if (name != null) {
												if (failedToInviteNames.length() > 0) {
													failedToInviteNames.append(", ");
												}
												failedToInviteNames.append(name);
											}
										}
									}
									((Activity)mContext).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											DialogHelper
													.showOkDialog(
															mContext,
															mContext.getString(R.string.invite_failed_title),
														mContext.getString(R.string.invite_failed_partially, failedToInviteNames.toString()));
										}});
									
								} else {
									((Activity)mContext).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mContext, mContext.getResources().getQuantityString(R.plurals.invite_sent_invitations, personNames.size()), Toast.LENGTH_LONG).show();
										}});
									
								}
							} catch (ServiceException e) {
								// A ServiceException is reported as every invitation failing,
								// using the count of distinct addresses.
								dismissProgress();
								((Activity)mContext).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										DialogHelper
										.showOkDialog(
												mContext,
												mContext.getString(R.string.invite_failed_title),
											mContext.getResources().getQuantityString(
													R.plurals.invite_failed_all, personNames.size()));
									}
								});
								
							}
						}
					}).start();
				} else {
					Toast.makeText(mContext, R.string.invite_no_friends_selected, Toast.LENGTH_LONG).show();
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses without sending. The selection goes away with this dialog's adapter.
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * Inner class, so it uses the dialog's context. mSelectedContacts keeps checked contacts by
	 * identity across row recycling and is read by the invite button.
	 */
	class ContactAdapter extends BaseAdapter {

		private int mMode;
		private LayoutInflater mInflater;
		private List<IPerson> mContacts;
		private ArrayList<IPerson> mSelectedContacts;

		public ContactAdapter(int mode, List<IPerson> contacts) {
			mMode = mode;
			mContacts = contacts;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mSelectedContacts = new ArrayList<IPerson>();
		}

		@Override
		public int getCount() {
			return mContacts != null ? mContacts.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return mContacts != null ? mContacts.get(arg0) : null;
		}

		@Override
		public long getItemId(int arg0) {
			// The position doubles as the id.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Stays null only when no list is set, in which case getCount is 0 and no rows are
			// requested.
			View v = null;

			if (mContacts != null) {
				final IPerson contact = mContacts.get(position);
				ViewHolder holder;

				if (convertView == null) {
					v = mInflater.inflate(R.layout.invite_contact_item, null);
					holder = new ViewHolder();
					holder.name = (TextView) v.findViewById(R.id.contact_name);
					holder.data = (TextView) v.findViewById(R.id.contact_data);
					holder.checkBox = (CheckBox) v.findViewById(R.id.check_box);
					v.setTag(holder);
				} else {
					v = convertView;
					holder = (ViewHolder) convertView.getTag();
					holder.name = (TextView) convertView
							.findViewById(R.id.contact_name);
					holder.data = (TextView) convertView
							.findViewById(R.id.contact_data);
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.check_box);
				}
				holder.name.setText(contact.getDisplayName());
				if (mMode == 0) {
					holder.data.setText(contact.getPhone());
				} else if (mMode == 1) {
					holder.data.setText(contact.getEmail());
				}

				// The listener is replaced before setChecked below, so the state change fires this
				// row's listener and not the one left from the recycled row's earlier contact. The
				// contains guards make that call a no-op.
				holder.checkBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked
										&& !mSelectedContacts.contains(contact)) {
									mSelectedContacts.add(contact);
								} else if (!isChecked
										&& mSelectedContacts.contains(contact)) {
									mSelectedContacts.remove(contact);
								}
							}
						});

				if (mSelectedContacts.contains(contact)) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			}

			return v;
		}

		/**
		 * A null list is ignored. The first call allocates the adapter's own list, and later calls
		 * clear and refill it.
		 */
		void setContacts(List<IPerson> contacts) {
			if (contacts != null) {
				if (mContacts != null) {
					mContacts.clear();
				} else {
					mContacts = new ArrayList<IPerson>(contacts.size());
				}
				mContacts.addAll(contacts);
				notifyDataSetChanged();
			}
		}
		
		class ViewHolder {
			TextView name;
			TextView data;
			CheckBox checkBox;
		}
	}
	
	/**
	 * The progress dialog is created on the UI thread and stored for dismissProgress. Cancelling
	 * it only closes it, and the invite thread keeps running.
	 */
	private void showCancellableProgress(final String message) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mCurrentProgressDialog = ProgressDialog.show(mContext, null, message, true, true, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) {
						arg0.dismiss();
					}
				});	

								
			}
		});
	}

	/**
	 * Posted to the UI thread. The null check covers the case where no progress dialog was ever
	 * shown.
	 */
	private void dismissProgress() {
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mCurrentProgressDialog != null) {
					mCurrentProgressDialog.dismiss();
				}								
			}
		});
	}

}
