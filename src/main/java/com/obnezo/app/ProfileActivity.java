/*
 * Shows the signed-in user's mobile number, names and avatar, lets the user edit the names or pick
 * a new avatar, and saves changes through the shared user manager. Each resume registers the
 * activity as a user listener and starts a background load of the stored user. The load's result
 * fills the fields and, if an avatar was picked in the media screen, shows that image and starts
 * its upload. Saving sends an update request that is kept in changeRequest, so only that request's
 * finish or failure closes the screen or shows an error. The paused flag is set in onPause and
 * cleared in onResume, and while it is set, late callbacks and task results are ignored.
 */
package com.obnezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.util.ListDialogFragment;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.app.util.ListDialogListener;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserListener;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.User;

import java.util.ArrayList;

public class ProfileActivity extends AppCompatActivity implements UserListener, ListDialogListener {


    private static final String TAG = "app_ProfileActivity";
    
    /**
     * Item actions in the avatar list dialog, reused as the request codes for MediaHandlerActivity
     * so that onActivityResult can recognise both kinds of pick.
     */
    private static final int DIALOG_TAKE_PICTURE = 0;
    private static final int DIALOG_FROM_GALLERY = 1;
    

    /**
     * Reads the stored user on a worker thread and hands it to handleInitTaskResult on the main
     * thread; after cancel, onCancelled runs in place of onPostExecute, so a stale result is not
     * applied.
     */
    private class InitTask extends AsyncTask<Void, Void, User> {

        @Override
        protected User doInBackground(Void... params) {
            UserManager userManager = AppManager.getUserManager();
            return userManager.getUser();
        }

        @Override
        protected void onPostExecute(User user) {
            handleInitTaskResult(user);
            // Drops the reference so onPause has no finished task to cancel.
            initTask = null;
        }

        @Override
        protected void onCancelled() {
            initTask = null;
        }        
    }

    private InitTask initTask;
    private boolean paused;
    /**
     * Request from the last save; the request callbacks compare against it to ignore every other
     * request.
     */
    private AppRequest changeRequest;
    /**
     * User from the last load or store; it stays null until the first load, and until then the
     * save action does nothing.
     */
    private User user; 
    private TopAvatarHandler avatarHandler;
    
    /** Uri of new avatar if one selected */
    private Uri avatarUri;

    /** MIME type of avatar if one selected */
    private String avatarMimeType;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any of the app manager's managers are fetched in the lifecycle methods
        // below.
        AppManager.getInstance().init(this.getApplicationContext());
        setContentView(R.layout.profile_activity);
        avatarHandler = new TopAvatarHandler(this);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_title_userprofile);
        toolbar.setNavigationIcon(R.drawable.actionbar_back); 
        setSupportActionBar(toolbar);
        
        Button button = (Button)findViewById(R.id.button_action);
        button.setText(R.string.app_button_save);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonAction();
            }
        });
        
        View avatarLayout = findViewById(R.id.top_avatar_layout);
        avatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleChangeAvatar();
            }
        });
        
        EditText lastname = (EditText)findViewById(R.id.lastname);
        // The Done key on the last-name field saves just as the button does; other editor actions
        // return false, so the default handling still applies.
        lastname.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleButtonAction();
                    return true;
                }
                return false;
            }
        });             
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }    
    
    @Override
    public void onResume() {
        super.onResume();
        // A logged-out user leaves the screen here, before the listener is registered or the load
        // starts.
        if (MainActivity.checkLoggedOut(this)) {
            finish();
            return;
        }
        
        // Forgets any save from before the pause, so a late result for it no longer matches.
        changeRequest = null;
        paused = false;

        UserManager userManager = AppManager.getUserManager();
        userManager.addListener(this);
        
        initTask = new InitTask();
        // From Honeycomb on, AsyncTask.execute runs tasks one at a time; the thread pool executor
        // lets this load start without waiting behind other tasks, while older versions already
        // run tasks in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            initTask.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        
        UserManager userManager = AppManager.getUserManager();
        userManager.removeListener(this);
        
        // onActivityResult sets these again after this pause and before the next onResume, so a
        // picked avatar is uploaded by only the next load and not again on later resumes.
        avatarUri = null;
        avatarMimeType = null;
        
        if (initTask != null) {
            // Passing true interrupts the worker thread.
            initTask.cancel(true);
        }
    }
    

    @Override
    public void onUserRequestFinished(AppRequest request, Bundle args) {
        // Only the save started by handleButtonAction closes the screen; other requests reported
        // to this listener are ignored.
        if (!paused && request.equals(changeRequest)) {
            changeRequest = null;
            Toast.makeText(this, R.string.app_toast_profile_saved, Toast.LENGTH_LONG).show();
            finish();
        }        
    }
    
    @Override
    public void onUserRequestFailed(AppRequest request, RequestError error) {
        // No error dialog is shown while paused, when the user is logged out, or for any request
        // other than the current save.
        if (!paused && ! MainActivity.checkLoggedOut(this) && request.equals(changeRequest)) {
            changeRequest = null;
            showErrorDialog(R.string.app_dialog_profile_failed);
        }
    }

    @Override
    public void onVerificationCodeReceived(UserManager.VerificationCode type, String code) {
    }    
    
    @Override
    public void onListDialogClicked(String message, String tag, ListDialogItem item) {
        // Actions match the values passed to ListDialogItem in handleChangeAvatar; any other
        // action does nothing.
        switch (item.action) {
            case DIALOG_TAKE_PICTURE:
                handleTakePicture();    
                break;
            case DIALOG_FROM_GALLERY:
                handleFromGallery();
                break;
        }
    }

    @Override
    public void onUserStored(User user) {
        if (!paused) {
            this.user = user;
            setUserFields(user, false);
        }        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are used; a cancelled pick leaves avatarUri as it is.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case DIALOG_TAKE_PICTURE:
            case DIALOG_FROM_GALLERY:
                // Both the mimetype and uri extras must be present; otherwise the pick is dropped.
                String mimeType = data.getStringExtra("mimetype");
                Uri uri = (Uri) data.getParcelableExtra("uri");
                if (mimeType != null && uri != null) {
                    avatarUri = uri;
                    avatarMimeType = mimeType;
                }
                break;
        }
    }

    /**
     * Copies the number and names into the views and shows user.avatarUrl; with clear set, the
     * current image is removed first so a newly picked local image replaces it.
     */
    private void setUserFields(User user, boolean clear) {
        TextView mobileNumber = (TextView)findViewById(R.id.mobilenumber);
        EditText firstName = (EditText)findViewById(R.id.firstname);
        EditText lastName = (EditText)findViewById(R.id.lastname);
        
        mobileNumber.setText(user.mobileNumber);
        firstName.setText(user.firstName);
        lastName.setText(user.lastName);        
        
        if (clear) {
            avatarHandler.clearAvatar(this);
        }
        avatarHandler.setAvatar(this, user.avatarUrl);
    }
    
    /**
     * Saves the trimmed names and does nothing before the user is loaded. If both names equal the
     * stored ones the screen just closes: stored "Ann"/"Lee" and fields " Ann "/"Lee" trim to
     * equal values, so no request is sent. A stored null name always counts as changed. Otherwise
     * a non-empty first name starts an update and an empty one shows an error; the last name may
     * be empty.
     */
    private void handleButtonAction() {
        if (user == null) {
            return;
        }
        EditText firstNameField = (EditText) findViewById(R.id.firstname);
        EditText lastNameField = (EditText) findViewById(R.id.lastname);
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        
        if (user.firstName != null && user.firstName.equals(firstName) 
                && user.lastName != null && user.lastName.equals(lastName)) {
            finish();
            
        } else if (firstName.length() > 0) {
            
            UserManager userManager = AppManager.getUserManager();            
            // Its result arrives through onUserRequestFinished or onUserRequestFailed, which close
            // the screen or show the error.
            changeRequest = userManager.updateUserDetails(firstName, lastName);
        
        } else {
            showErrorDialog(R.string.app_dialog_profile_firstname);
        }
    }
    
    /**
     * Both the close button and cancelling only dismiss the dialog.
     */
    private void showErrorDialog(int errMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errMsg);
        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.show();
    }    
    
    /**
     * Offers camera or gallery in a list dialog; the choice comes back through
     * onListDialogClicked.
     */
    private void handleChangeAvatar() {
        Resources res = getResources();
        ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();
        items.add(new ListDialogItem(DIALOG_TAKE_PICTURE, res.getString(R.string.app_dialog_item_take_picture)));
        items.add(new ListDialogItem(DIALOG_FROM_GALLERY, res.getString(R.string.app_dialog_item_from_gallery)));
        ListDialogFragment dialog = ListDialogFragment.newInstance(res.getString(R.string.app_title_change_avatar), null, items);
        dialog.show(getSupportFragmentManager() , "dialog");
    }
    
    private void handleTakePicture() {
        Intent intent = new Intent(this, MediaHandlerActivity.class);
        intent.putExtra("type", 32);        
        // The request code is the dialog action, which onActivityResult matches.
        startActivityForResult(intent, DIALOG_TAKE_PICTURE);
    }
    
    private void handleFromGallery() {
        Intent intent = new Intent(this, MediaHandlerActivity.class);
        intent.putExtra("type", 33);        
        startActivityForResult(intent, DIALOG_FROM_GALLERY);
    }
    
    /**
     * Applies a loaded user unless paused or null. A pending pick replaces avatarUrl on the loaded
     * object with the local uri so the new image shows at once, and then the upload starts with
     * the uri and MIME type kept from onActivityResult.
     */
    private void handleInitTaskResult(User user) {
        if (!paused && user != null) {
            this.user = user;
            boolean uploadAvatar = false;
            if (avatarUri != null && avatarMimeType != null) {
                user.avatarUrl = avatarUri.toString();
                uploadAvatar = true;
            }
            // Set user details in UI from user object, and clear current avatar
            setUserFields(user, true);
            
            //Upload avatar if new one selected
            if (uploadAvatar) {
                UserManager userManager = AppManager.getUserManager();            
                userManager.updateUserAvatar(avatarUri, avatarMimeType);
            }
        }
    }

}
