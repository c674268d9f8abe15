/*
 * Routes the main options-menu choices to their screens and prepares that menu before it is shown.
 * openActivityFromMenuItem maps the selected item id to a show helper that starts an activity from
 * the given context. It returns false for ids it does not handle, so the caller can fall back.
 * updateMenuItems re-enables the main group, disables the current screen's own entry and writes
 * the inbox count into the group-text title. TalnoRioActivity calls updateMenuItems from
 * onPrepareOptionsMenu and openActivityFromMenuItem from onOptionsItemSelected.
 */
package com.obmeza.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.obmeza.android.activity.ApplicationStartup;
import com.obmeza.android.activity.ContactsListActivity;
import com.obmeza.android.activity.ConversationListActivity;
import com.obmeza.android.activity.PickAPlaceListActivity;
import com.obmeza.android.activity.PrefsActivity;

public class ActivityManager {
	
	/**
	 * Returns true once one of the five handled ids has triggered an activity start; any other id
	 * returns false so the framework or caller can handle it.
	 */
	public static boolean openActivityFromMenuItem(TalnoRioApplication app, Context from, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_group_text:
			showInboxView(from);
			break;
		case R.id.menu_item_places:
			showPlacesView(from);
			break;
		case R.id.menu_item_contacts:
			// app may be null here; while the contact list is still refreshing the user gets a
			// growl warning, but the contacts screen is opened either way.
			if (app != null && app.isRefreshingContactList()) {
				app.growl(from, R.string.add_participant_loading_ongoing_message);
			}
			showContactsView(from);
			break;
		case R.id.menu_item_settings:
			showSettingsView(from);
			break;
		case R.id.menu_item_faq:
			showFAQView(from);
			break;
		default:
			return false;
		}

		return true;
	}

	

	/**
	 * Ends the app session, then starts ApplicationStartup with CLEAR_TOP so activities stacked
	 * above an existing instance of it in the task are finished.
	 */
	@SuppressWarnings("unused")
	private static void logout(TalnoRioApplication app, Context from) {
		app.logout();
		Intent i = new Intent(from, ApplicationStartup.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(i);
	}

	protected static void showInboxView(Context from) {
		from.startActivity(new Intent(from, ConversationListActivity.class));
	}

	protected static void showPlacesView(Context from) {
		Intent intent = new Intent(from, PickAPlaceListActivity.class);
		from.startActivity(intent);
	}
	
	protected static void showContactsView(Context from) {
		Intent addFriends = new Intent(from, ContactsListActivity.class);
		// Mode value 1 under this key is the same extra startSyncAndGetHomeIntent sets, so both
		// routes open the contacts list with identical input.
		addFriends.putExtra("contacts_mode_extra", 1);
		from.startActivity(addFriends);
	}
	
	
	protected static void showSettingsView(Context from) {
		from.startActivity(new Intent(from, PrefsActivity.class));
	}

	protected static void showFAQView(Context from) {
		// Any installed app handling ACTION_VIEW for the link may open it; if none exists,
		// ActivityNotFoundException is caught and a long toast is shown instead of the activity
		// crashing.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		intent.setData(Uri.parse("https://support.example"));
		
		try {
			
			from.startActivity(intent);
			
		} catch (ActivityNotFoundException e) {
			Toast.makeText(from, from.getString(R.string.failed_to_open_link), Toast.LENGTH_LONG).show();
		}	
	}
	protected static void showAddFriendsView(Context from) {
	}

	public static void updateMenuItems(Menu menu, int omitMenuItem, TalnoRioApplication app) {
		// The whole group is re-enabled first so an entry disabled during an earlier preparation
		// does not stay disabled; then only omitMenuItem is disabled, if the menu contains it.
		menu.setGroupEnabled(R.id.main_menu_group, true);
		MenuItem item = menu.findItem(omitMenuItem);
		if (item != null) {
			item.setEnabled(false);
		}

		updateMenuItemCounts(menu, app);
	}

	/**
	 * The base title is re-read from resources on every call, so counts never pile up; with an
	 * inbox count of 3 the title becomes "<base> (3)", while 0 or less leaves the plain base
	 * title.
	 */
	private static void updateMenuItemCounts(Menu menu, TalnoRioApplication app) {
		String message = app.getResources().getString(R.string.menu_group_text);
		int count = app.getInboxCount();

		MenuItem item = menu.findItem(R.id.menu_item_group_text);
		if (item != null) {

			if (count > 0) {
				message = String.format("%s (%d)", message, count);
			}

			item.setTitle(message);
		}
	}

}
