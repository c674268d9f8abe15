package com.obnezo.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.obnezo.app.tracking.TrackingHandler;
import com.obnezo.app.util.TabIconProvider;
import com.obnezo.app.util.TabSliderBar;
import com.obnezo.sdk.app.AppManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The main screen of a logged in user: the conversations, contacts and more tabs. The new
 * conversation and new contact buttons belong to the first two tabs and show with them.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "app_MainActivity";

    public static final int TAB_CONVERSATIONS = 0;
    public static final int TAB_CONTACTS = 1;
    public static final int TAB_MORE = 2;

    /**
     * The application whose activities are counted for the foreground state
     */
    private static Application registeredApp;

    private ViewPager viewPager;

    /**
     * Whether the user is logged out. The screens that call this finish or skip their work
     * then; the main screen sends the user to the signup.
     */
    public static boolean checkLoggedOut(Context context) {
        AppManager.getInstance().init(context);
        return !AppManager.getUserManager().isLoggedIn();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().init(this);
        TrackingHandler.init(this);

        // notifications stay off while the app is in the foreground (LaunchActivity turns them
        // off) and come back on when it leaves it
        if (registeredApp != getApplication()) {
            registeredApp = getApplication();
            registeredApp.registerActivityLifecycleCallbacks(new ForegroundCallbacks());
        }

        setContentView(R.layout.main_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.idtm_app_name);
        setSupportActionBar(toolbar);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        // all three tabs stay alive, so each keeps its listeners and state while another shows
        viewPager.setOffscreenPageLimit(2);
        TabSliderBar tabs = (TabSliderBar) findViewById(R.id.tabslider);
        tabs.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTabButtons(position);
            }
        });
        showTabButtons(viewPager.getCurrentItem());
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackingHandler.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        TrackingHandler.endSession(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (checkLoggedOut(this)) {
            Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void showTabButtons(int position) {
        findViewById(R.id.button_new_conversation).setVisibility(position == TAB_CONVERSATIONS ? View.VISIBLE : View.GONE);
        findViewById(R.id.button_new_contact).setVisibility(position == TAB_CONTACTS ? View.VISIBLE : View.GONE);
    }

    private class TabsAdapter extends FragmentPagerAdapter implements TabIconProvider {

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            switch (position) {
                case TAB_CONVERSATIONS:
                    f = ConversationsFragment.newInstance();
                    break;
                case TAB_CONTACTS:
                    f = ContactsFragment.newInstance();
                    break;
                default:
                    f = MoreFragment.newInstance();
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int[] titles = {R.string.app_tab_conversations, R.string.app_tab_contacts, R.string.app_tab_more};
            return getString(titles[position]);
        }

        @Override
        public int getPageIconResId(int position) {
            int[] icons = {R.drawable.tab_conversations, R.drawable.tab_contacts, R.drawable.tab_more};
            return icons[position];
        }
    }

    /**
     * Keeps the started activities of the app: when the last one stops the app has left the
     * foreground and notifications are turned on; when one starts again they are turned off.
     */
    private static class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
        private final Set<Activity> started = new HashSet<>();

        @Override
        public void onActivityStarted(Activity activity) {
            if (started.isEmpty()) {
                AppManager.getInstance().disableNotifications(true);
            }
            started.add(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // a screen that started before these callbacks were registered is not counted
            if (started.remove(activity) && started.isEmpty() && !activity.isChangingConfigurations()) {
                AppManager.getInstance().disableNotifications(false);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
