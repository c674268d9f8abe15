package com.obnezo.app;

import static com.obnezo.app.ChatTestSupport.*;
import static com.obnezo.app.PrestoTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obnezo.app.youtube.YoutubeEntry;
import com.obnezo.sdk.SdkTestSupport;
import com.obnezo.sdk.data.Place;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.IdtmServer;
import standin.YoutubeServer;

/** YouTube search and share, nearby place search and send, and the place opened from the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTestSupport.MainThreadResultReceiver.class)
public class YoutubePlacesTest {
    private IdtmServer server;
    private String cid;

    @Before
    public void setUp() throws Exception {
        server = loggedIn();
        YoutubeServer.start();
        cid = conversationWithBob(server, "Lunch");
    }

    @After
    public void tearDown() { SdkTestSupport.stop(); }

    @Test
    public void searchYoutubeAndShareAVideo() throws Exception {
        ChatActivity chat = openChat(cid);
        click(chat, R.id.attachment_youtube);
        SendAttachmentActivity send = follow(chat, SendAttachmentActivity.class);
        YoutubeFragment yt = (YoutubeFragment) send.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(SdkTestSupport.await(() -> yt.getListAdapter().getCount() == YoutubeServer.start().getVideos().size()));

        EditText search = (EditText) yt.getView().findViewById(R.id.filter_youtube);
        search.setText("surf");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(SdkTestSupport.await(() -> titles(yt.getListView()).size() == 2));
        assertEquals("Dogs learning to surf", titles(yt.getListView()).get(1));
        assertEquals("surf", YoutubeServer.start().getQueries().get(YoutubeServer.start().getQueries().size() - 1));

        ListView lv = yt.getListView();
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.share_button).performClick();
        assertTrue(SdkTestSupport.await(() -> lastMessage().has("attachment")));
        JSONObject att = lastMessage().getJSONObject("attachment");
        assertTrue(att.getString("content_type").startsWith("video/mp4"));
        assertEquals("http://www.youtube.com/watch?v=kTn0aDogs06", att.getString("url"));
        assertTrue(SdkTestSupport.await(send::isFinishing));

        // with no YouTube app on the device, the video in the chat opens in the web viewer
        assertTrue(SdkTestSupport.await(() -> bodies(chat).size() == 2));
        row(chat, 1).findViewById(R.id.video).performClick();
        Intent web = next(chat);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.youtube.com/watch?v=kTn0aDogs06", web.getStringExtra("url"));
    }

    @Test
    public void sendANearbyPlaceAndOpenIt() throws Exception {
        shadowOf(SdkTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.3602);
        here.setLongitude(4.8850);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) SdkTestSupport.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        ChatActivity chat = openChat(cid);
        click(chat, R.id.attachment_location);
        SendAttachmentActivity send = follow(chat, SendAttachmentActivity.class);
        PlacesFragment places = (PlacesFragment) send.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // nearest first
        assertTrue(SdkTestSupport.await(() -> places.getListAdapter().getCount() > 1));
        assertEquals("Rijksmuseum", ((Place) places.getListAdapter().getItem(0)).name);

        EditText search = (EditText) places.getView().findViewById(R.id.filter_places);
        search.setText("station");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(SdkTestSupport.await(() -> places.getListAdapter().getCount() == 1));
        ListView lv = places.getListView();
        lv.performItemClick(null, 0, 0);
        assertTrue(SdkTestSupport.await(() -> lastMessage().has("attachment")));
        assertTrue(lastMessage().getJSONObject("attachment").getString("content_type").startsWith("x-idtm/place"));
        assertTrue(SdkTestSupport.await(send::isFinishing));

        // the place in the chat opens its detail with a map
        assertTrue(SdkTestSupport.await(() -> bodies(chat).size() == 2));
        row(chat, 1).findViewById(R.id.place).performClick();
        PlaceDetailActivity detail = follow(chat, PlaceDetailActivity.class);
        assertTrue(SdkTestSupport.await(() -> texts(detail).contains("Central Station")));
        assertTrue(texts(detail).contains("Stationsplein 1, Amsterdam"));
        GoogleMap map = mapOf(detail);
        assertEquals(1, map.markers.size());
        assertEquals(52.3791, map.cameraTarget.latitude, 1e-6);
    }

    private static GoogleMap mapOf(PlaceDetailActivity detail) throws Exception {
        SupportMapFragment f = (SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map);
        java.lang.reflect.Field m = SupportMapFragment.class.getDeclaredField("map");
        m.setAccessible(true);
        return (GoogleMap) m.get(f);
    }

    private static List<String> titles(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
            out.add(((YoutubeEntry) lv.getAdapter().getItem(i)).title);
        }
        return out;
    }

    private JSONObject lastMessage() {
        List<JSONObject> m = server.conversation(cid).messages;
        return m.isEmpty() ? new JSONObject() : m.get(m.size() - 1);
    }
}
