/*
 * Lists conversations a message can be forwarded to, with two row styles: a checkbox for picking
 * targets or, in remove mode, an icon that drops the conversation. Both the conversation list and
 * the selected list live here. Each click handler updates the selection, enables the forward
 * button only while something is selected, and calls notifyDataSetChanged to redraw. A row's label
 * is the topic or, lacking one, the member names. Its avatar comes from the image cache, with a
 * default icon chosen by UIUtils.
 */
package com.obmeza.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmeza.android.R;
import com.obmeza.android.resources.helpers.ConversationHelper;
import com.obmeza.android.utils.UIUtils;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.cache.manager.ImageCache;

import java.util.ArrayList;
import java.util.List;

public class ForwardMessageConversationsAdapter extends BaseAdapter {

	private List<IConversation> mConversations;
	private List<IConversation> mSelectedConversations;
	private Context mContext;
	private IPerson mUser;
	private boolean mShowRemove;
	private Button mDoForward;
	
	
	public ForwardMessageConversationsAdapter(Context context, List<IConversation> conversations, String selectedConversations, IPerson user, Button doForward) {
		mContext = context;
		mConversations = new ArrayList<IConversation>();
		// The given list itself is kept, not copied, so changes made here show up in the caller's
		// list.
		if (conversations != null) mConversations = conversations;
		mUser = user;
		mSelectedConversations = new ArrayList<IConversation>();
		if (conversations != null) {
			for (IConversation conv : conversations) {
				// Selected ids arrive as one string; a conversation is preselected when its id
				// occurs anywhere in that string, as String.contains checks.
				if (conv != null && selectedConversations != null && selectedConversations.contains(conv.getId())) {
					mSelectedConversations.add(conv);
				}
			}
		}
		mShowRemove = false;
		mDoForward = doForward;
	}

	public List<IConversation> getSelectedConversations() {
		return mSelectedConversations;
	}
	
	public void addSelectedConversation(IConversation conversation) {
		if (!mSelectedConversations.contains(conversation)) {
			mSelectedConversations.add(conversation);
		}
	}
	
	public void addConversation(IConversation conversation) {
		if (conversation != null) {
			if (mConversations != null) {
				// Duplicates, judged by equals, are not added again.
				if (!mConversations.contains(conversation)) mConversations.add(conversation);
			} else {
				mConversations = new ArrayList<IConversation>();
				mConversations.add(conversation);
			}
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Only affects rows inflated after the call, since the row style is fixed when a view is
	 * created and recycled views keep theirs.
	 */
	public void setShowRemove(boolean show) {
		mShowRemove = show;
	}

	@Override
	public int getCount() {
		return mConversations != null ? mConversations.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mConversations != null ? mConversations.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.conversation_list_item, null);

			holder = new ViewHolder();
			holder.bodyTextView = (TextView) convertView.findViewById(R.id.conversationlist_groupname);
			holder.avatarIcon = (ImageView) convertView.findViewById(R.id.conversationlist_conversation_icon);
			// The view that otherwise shows new-message counts is reused as the remove icon, and
			// the checkbox is hidden; in select mode the icon is hidden and the checkbox shown.
			if (mShowRemove) {
				holder.remove = (ImageView) convertView.findViewById(R.id.conversationlist_new_messages);
				holder.remove.setImageResource(R.drawable.icon_x);
				holder.remove.setVisibility(View.VISIBLE);
				holder.select = (CheckBox) convertView.findViewById(R.id.conversationlist_check);
				holder.select.setVisibility(View.GONE);
			} else {
				holder.remove = (ImageView) convertView.findViewById(R.id.conversationlist_new_messages);
				holder.remove.setVisibility(View.GONE);
				holder.select = (CheckBox) convertView.findViewById(R.id.conversationlist_check);
				holder.select.setVisibility(View.VISIBLE);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final IConversation conversation = mConversations.get(position);

		if (conversation != null) {
			if (mShowRemove) {
				holder.remove.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Drops the conversation from both the selection and the list, and
						// disables the forward button when nothing is left selected.
						mSelectedConversations.remove(conversation);
						mConversations.remove(conversation);
						if (mDoForward != null) mDoForward.setEnabled(!mSelectedConversations.isEmpty());
						ForwardMessageConversationsAdapter.this.notifyDataSetChanged();
					}
				});
			}
			String text;
			// A conversation with no topic is labelled by its members, formatted relative to the
			// current user.
			if (conversation.getTopic() == null) {
				text = ConversationHelper.getMembersAsText(conversation, mUser);
			} else {
				text = conversation.getTopic();
			}

			String avatarUrl = null;
			String contactid = null;
			// Group conversations use their own id for the default icon and pass no avatar url.
			if (conversation.isGroupConversation()) {
				contactid = conversation.getId();
			} else {
				List<IBriefPerson> members = conversation.getMembers();
				if (members != null) {
					// use the first member that is not the current user
					for (IBriefPerson p : members) {
						// Null entries and the member whose id matches the current user are
						// skipped, so a two-person chat shows the other member's avatar and id.
						if (p != null && !p.getId().equals(mUser.getId())) {
							avatarUrl = p.getAvatarUrl();
							contactid = p.getId();
							break;
						}
					}
				}
			}

			// The second argument is true only for one-to-one conversations.
			int defaultAvatar = UIUtils.getAvatarIconResource(
					contactid, 
					conversation.isGroupConversation() ? false:true,
							true, conversation.isInActive());

			// Recycled rows get the current row's url on the tag, possibly null, before the fetch
			// starts.
			holder.avatarIcon.setTag(avatarUrl);
			ImageCache.getInstance().fetchAndDisplayImage(avatarUrl, holder.avatarIcon, defaultAvatar);

			holder.bodyTextView.setText(text);

			// Each bind sets the checkbox from the selection, so a recycled row never keeps
			// another conversation's checked state.
			if (mSelectedConversations.contains(conversation)) {
				holder.select.setChecked(true);
			} else {
				holder.select.setChecked(false);
			}

			holder.select.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// findViewById on a view returns the view itself when its id matches, so this
					// is the clicked checkbox, whose state the click has already toggled.
					CheckBox select = (CheckBox) v.findViewById(R.id.conversationlist_check);
					if (select.isChecked()) {
						if (!mSelectedConversations.contains(conversation)) {
							mSelectedConversations.add(conversation);
						}
					} else {
						mSelectedConversations.remove(conversation);
					}
					// Keeps the forward button in step with the selection after each change.
					if (!mSelectedConversations.isEmpty()) {
						mDoForward.setEnabled(true);
					} else {
						mDoForward.setEnabled(false);
					}
					ForwardMessageConversationsAdapter.this.notifyDataSetChanged();
				}
			});
		}

		return convertView;
	}

	class ViewHolder {
		ImageView avatarIcon;
		TextView bodyTextView;
		ImageView remove;
		CheckBox select;
	}
}
