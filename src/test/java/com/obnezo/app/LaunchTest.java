package com.obnezo.app;

import static com.obnezo.app.PrestoTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.obmeza.android.PrestoActivity;
import com.obnezo.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void newUserIsSentToSignup() {
        start();
        PrestoActivity launch = launch(PrestoActivity.class);
        Intent intent = next(launch);
        assertEquals(SignupActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void loggedInUserGetsTheMainTabs() {
        loggedIn();
        MainActivity main = follow(launch(PrestoActivity.class), MainActivity.class);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof ConversationsFragment);
        assertTrue(main.findViewById(R.id.button_new_conversation).isShown());
        // the contacts tab brings its own button
        ((android.view.ViewGroup) main.findViewById(R.id.tabslider)).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.button_new_contact).isShown());
        assertFalse(main.findViewById(R.id.button_new_conversation).isShown());
    }
}
