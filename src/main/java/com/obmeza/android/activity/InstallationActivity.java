package com.obmeza.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ProgressBar;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.obmeza.android.backgroundTasks.ImportConversationsBackgroundTask;
import com.obmeza.android.backgroundTasks.UpdateConversationListBackgroundTask;
import com.obmeza.android.sync.ContactManager;
import com.obmeza.android.sync.GetContactsResponder;
import com.talnorio.api.utils.TalnoRioUtils;

/**
 * Installation wizard screen. Creating it starts the conversation list sync, the contact sync and
 * the conversation import. The wizard ends only when onSuccess arrives.
 */
public class InstallationActivity extends TalnoRioActivity implements GetContactsResponder, ImportConversationsBackgroundTask.ImportConversationResponder,
   UpdateConversationListBackgroundTask.UpdateConversationsResponder
{
   private static final String LOG_TAG = "Bobsled." + InstallationActivity.class.getSimpleName();

   private ProgressBar contactsProgress;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState, R.layout.installation);
      // Set after super.onCreate so that this screen can run before the user has logged in.
      mAllowedWhenNotLoggedIn = true;
      this.setTitle(R.string.installation_title);
      contactsProgress = (ProgressBar) findViewById(R.id.installation_contact_progress);
      // Start downloading and storing the conversation list
      getTalnoRioApplication().getConversationManager().syncConversationList(this);

      ContactManager cm = getTalnoRioApplication().getContactManager();
      if (cm != null)
      {
         // Ensure syncContacts actually does perform the sync
         cm.allowLoadContacts();
         cm.syncContacts(this, false);
      }
      // The import takes a single null argument and reports back through importConversationDone.
      new ImportConversationsBackgroundTask(getTalnoRioApplication(), this).execute((String) null);
      TalnoRioUtils.increaseLaunchCount(this);
   }

   @Override
   public void onStart()
   {
      super.onStart();
   }

   @Override
   public void onStop()
   {
      super.onStop();
   }

   /**
    * Return menu id here.
    * <p/>
    * Override in subclasses to change to different menu, return -1 to disable.
    *
    * @return menu id
    */
   @Override
   public int getMenuResourceId()
   {
      // No menu
      return -1;
   }

   /**
    * The default implementation does not allow the meny to be opened
    */
   @Override
   public boolean onMenuOpened(int featureId, Menu menu)
   {
      return false;
   }

   @Override
   public void contactsLoaded()
   {
   }

   @Override
   public void onBackPressed()
   {
      // Disable back button, no going back!
   }

   @Override
   public void getContactsFailed()
   {
      // A failed contact load is handled like a finished one, so the wizard carries on either way.
      contactsLoaded();
   }

   @Override
   public void loadingContacts()
   {

   }

   @Override
   public void onGetContactsProgress(Integer value, String stateTwitter, int allTotal)
   {
      // Only the first value drives the bar; the other arguments are ignored here.
      contactsProgress.setProgress(value);
   }

   @Override
   public void reload()
   {
   }

   @Override
   public void importConversationDone(String pendingData)
   {
   }

   @Override
   public void onSuccess(Void result)
   {
      // End of the installation wizard.
      Intent intent = new Intent();
      if (!getTalnoRioApplication().getSettingsHelper().isWelcomeScreenShown())
      {
         // This is the first time we're starting the app, so show the contacts screen
         intent.putExtra("contacts_mode_extra", 1);
         intent.setClass(this, ContactsListActivity.class);
      }
      else
      {
         intent.setClass(this, ConversationListActivity.class);
      }

      // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target and drops the
      // activities above it. finish() then removes this screen, so back never returns to it.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
      finish();
   }
}
