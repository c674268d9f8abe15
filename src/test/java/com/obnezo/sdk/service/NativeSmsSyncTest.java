package com.obnezo.sdk.service;

import static com.obnezo.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.data.UserSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.IdtmServer;

@RunWith(RobolectricTestRunner.class)
public class NativeSmsSyncTest {
    private IdtmServer server;

    /** The phone's SMS store holding one received and one sent text. */
    public static class SmsStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"body", "date", "thread_id", "address", "type"});
            c.addRow(new Object[] {"Dinner at 7?", 1000L, 1, "+31677777777", 1});
            c.addRow(new Object[] {"Sure", 2000L, 1, "+31677777777", 2});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        server = start();
        login(server, ME, PASSWORD);
    }

    @After
    public void tearDown() { stop(); }

    @Test
    public void turningSyncOnImportsNativeMessages() throws Exception {
        IdtmServer.Account me = server.findAccount(ME);
        me.imported.clear();
        AppManager.getUserManager().storeUserSettings(new UserSettings(true));
        assertTrue(await(() -> me.imported.size() == 2));
        JSONObject sent = me.imported.get(1);
        assertEquals("Sure", sent.getString("body"));
        assertTrue(sent.getBoolean("sent_by_me"));
        assertEquals("+31677777777", sent.getString("msisdn"));

    }
}
