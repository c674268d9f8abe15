package com.obnezo.app;

import static com.obnezo.app.PrestoTestSupport.*;

import android.app.Activity;
import android.content.Intent;

import com.obmeza.android.PrestoActivity;
import com.obnezo.sdk.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the Presto launcher under Robolectric with the stand-in servers, as a new user taps it,
 * and prints the texts of the first screen it opens: mvn -q -o test -Dtest=StartPresto
 */
@RunWith(RobolectricTestRunner.class)
public class StartPresto {

    @Test
    public void start() throws Exception {
        PrestoTestSupport.start();
        PrestoActivity launcher = launch(PrestoActivity.class);
        Intent intent = next(launcher);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(cls, intent).setup().get();
        SdkTestSupport.await(() -> true);
        System.out.println("PrestoActivity opened " + cls.getSimpleName() + ", which shows:");
        for (String text : texts(first)) {
            System.out.println("  " + text);
        }
        SdkTestSupport.stop();
    }
}
