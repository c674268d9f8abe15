/*
 * Start screen that uses the stored user to choose the next activity and opens it. Each time the
 * activity starts, a background task checks the login state and the user name. onPostExecute then
 * starts the chosen activity and finishes this one. onStop cancels the task, so no navigation
 * happens once the screen is hidden.
 */
package com.obnezo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.User;

public class LaunchActivity extends Activity {
  private ValidateUserTask task;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.launch_activity);

    AppManager appManager = AppManager.getInstance();
    appManager.init(this);
    appManager.disableNotifications(true);
  }

  @Override
  public void onStart() {
    super.onStart();
    task = new ValidateUserTask();
    task.execute();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (task != null) {
      task.cancel(true);
    }
  }

  private void showSplashImage() {
    // doInBackground calls this off the main thread, so the view change is posted to the UI
    // thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ImageView iv = (ImageView) findViewById(R.id.image);
        if (iv != null) {
          iv.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  private class ValidateUserTask extends AsyncTask<String, Void, Class> {
    @Override
    protected void onPostExecute(Class clazz) {
      Intent intent = new Intent(getApplicationContext(), clazz);
      startActivity(intent);
      finish();
      // Clearing the field lets onStop skip cancelling a task that has already finished.
      task = null;
    }

    @Override
    protected void onCancelled() {
      task = null;
    }

    @Override
    protected Class doInBackground(String... params) {
      UserManager um = AppManager.getUserManager();
      Class clazz;
      User user = um.getUser();

      // A logged-in user with a user name goes to MainActivity, a logged-in user without one goes
      // to SignupProfileActivity, and every other case goes to SignupActivity after a one-second
      // splash.
      if ((user != null) && um.isLoggedIn()) {
        if (um.hasUserName()) {
          clazz = MainActivity.class;
        } else {
          // we need to complete the registration
          clazz = SignupProfileActivity.class;
        }
      } else {
        // show the splash image for 1 sec before opening the signup screen
        clazz = SignupActivity.class;
        showSplashImage();
        try {
          // cancel(true) from onStop can interrupt this sleep; the task then ends in onCancelled
          // instead of onPostExecute, so no activity is started.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
      }
      return clazz;
    }
  }
}
