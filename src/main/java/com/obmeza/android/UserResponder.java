/*
 * Callbacks a registered screen receives on logout, user updates and unread-count changes.
 */
package com.obmeza.android;

public interface UserResponder {
	void userLoggedOut();
	void userUpdated();
	void unreadMessagesChanged();
	void unreadMentionsChanged();
	void unreadCommentsChanged();
	void friendRequestsChanged();
}
