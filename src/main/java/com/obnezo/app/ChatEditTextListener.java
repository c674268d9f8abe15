package com.obnezo.app;

public interface ChatEditTextListener {
	 void onChatClicked();
	 boolean onChatSendPressed();
	 /**
	  * @return true if back has been handled, otherwise false to allow for
	  * default implementations to handle back.
	  */
	 boolean onChatBackPressed();
	 /**
	  * Called after every text change with the full text length.
	  */
	 void onChatSizeChanged(int length);
}
