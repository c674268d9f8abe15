package com.obnezo.app;

import static com.obnezo.app.PrestoTestSupport.*;
import static com.obnezo.sdk.SdkTestSupport.ME;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.sdk.SdkTestSupport;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.service.NativeSmsSyncTest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    private IdtmServer server;
    private MainActivity main;
    private View more;

    @Before
    public void setUp() {
        server = loggedIn();
        main = launch(MainActivity.class);
        Fragment f = main.getSupportFragmentManager().getFragments().get(2);
        assertTrue(f instanceof MoreFragment);
        more = f.getView();
    }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void messageSyncSetting() {
        Robolectric.setupContentProvider(NativeSmsSyncTest.SmsStore.class, "sms");
        boolean before = AppManager.getUserManager().getUserSettings().syncMessages;
        click(more, R.id.checkbox_messages);
        assertTrue(SdkTestSupport.await(() -> AppManager.getUserManager().getUserSettings().syncMessages != before));
        // the phone's texts, imported, come back as a conversation in the chat list
        ListView chats = ((ConversationsFragment) main.getSupportFragmentManager().getFragments().get(0)).getListView();
        assertTrue(SdkTestSupport.await(() -> lastMessages(chats).contains("Sure")));
    }

    private static List<String> lastMessages(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); ++i) {
            Conversation c = (Conversation) lv.getItemAtPosition(i);
            if (c.lastMessage != null) out.add(c.lastMessage.body);
        }
        return out;
    }

    @Test
    public void faqAndTermsOpenInTheWebScreen() throws Exception {
        click(more, R.id.faq_item);
        WebActivity web = launch(WebActivity.class, next(main));
        String faq = Shadows.shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(main.getString(R.string.idtm_link_faq), faq);
        assertHtmlPage(faq);
        click(more, R.id.terms_item);
        String terms = next(main).getStringExtra("url");
        assertEquals(main.getString(R.string.idtm_link_terms), terms);
        assertHtmlPage(terms);
    }

    /** The page is served as HTML (Robolectric's WebView loads nothing itself). */
    private static void assertHtmlPage(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("text/html"));
    }

    @Test
    public void versionShowsTheManifestValues() {
        assertEquals("Presto version 1 - 1", ((TextView) more.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void logoutRestartsTheApp() {
        click(more, R.id.button_logout);
        Intent restart = next(main);
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(AppManager.getUserManager().isLoggedIn());
    }

    @Test
    public void deleteAccount() {
        click(more, R.id.delete_account);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(next(main).hasCategory(Intent.CATEGORY_LAUNCHER));
        assertNull(server.findAccount(ME));
        assertFalse(AppManager.getUserManager().isLoggedIn());
    }
}
