package com.obmeza.android.utils.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup anchored below a view that shows its action items side by side, each as its icon above
 * its title. A tap runs the item's listener; the listener dismisses the popup itself.
 */
public class QuickAction {

	private final View anchor;
	private final PopupWindow window;
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();

	public QuickAction(View anchor) {
		this.anchor = anchor;
		this.window = new PopupWindow(anchor.getContext());
		this.window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.window.setTouchable(true);
		this.window.setFocusable(true);
		this.window.setOutsideTouchable(true);
		this.window.setBackgroundDrawable(new ColorDrawable(0xEE333333));
	}

	public void addActionItem(ActionItem action) {
		actionItems.add(action);
	}

	public void show() {
		Context context = anchor.getContext();
		LinearLayout track = new LinearLayout(context);
		track.setOrientation(LinearLayout.HORIZONTAL);
		for (ActionItem item : actionItems) {
			TextView view = new TextView(context);
			view.setText(item.getTitle());
			view.setTextColor(0xFFFFFFFF);
			view.setGravity(Gravity.CENTER);
			view.setPadding(20, 10, 20, 10);
			view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
			view.setOnClickListener(item.getOnClickListener());
			view.setClickable(true);
			track.addView(view);
		}
		window.setContentView(track);
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
