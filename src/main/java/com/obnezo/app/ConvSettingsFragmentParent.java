package com.obnezo.app;

/**
 * Connects the fragment to the parent activity.
 */
public interface ConvSettingsFragmentParent {
	/**
	 * Implemented by the host activity; onAttach casts it to this.
	 */
	public boolean isGroup();

	public String getConversationId();

	public String getAvatarUrl();

	public void onChangeTopicFinished(String topic);

	public void showChangeTopicFragment(String avatarUrl);

	public boolean checkLoggedOut();
}
