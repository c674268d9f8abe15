package com.obnezo.app;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.obnezo.sdk.SdkTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.IdtmServer;

/**
 * Plumbing for the Presto screen tests, on top of SdkTestSupport (stand-ins, AppService): an
 * address book the screens read, the screen an activity opened, and texts on screen.
 */
final class PrestoTestSupport {
    /** A friend in the address book who has an account. */
    static final String FRIEND = "+31622222222";

    private PrestoTestSupport() {}

    /** Starts the stand-ins and the SDK, with Bob (member) and Carl (a number no message reaches) in the address book. */
    static IdtmServer start() {
        controllers.clear();
        IdtmServer server = SdkTestSupport.start();
        Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
        return server;
    }

    /** Logs in the user (Ann Smith, ME) created on the server, and makes Bob a member too. */
    static IdtmServer loggedIn() {
        IdtmServer server = start();
        server.addAccount(FRIEND, "bob-pass", "Bob", "Brown");
        SdkTestSupport.login(server, SdkTestSupport.ME, SdkTestSupport.PASSWORD);
        return server;
    }

    static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(SdkTestSupport.app(), cls));
    }

    private static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(c.get(), c);
        SdkTestSupport.await(() -> true);
        return c.get();
    }

    static ActivityController<?> controller(Activity a) {
        return controllers.get(a);
    }

    /** Waits for the next screen the activity opens, and returns its intent. */
    static Intent next(Activity activity) {
        if (!SdkTestSupport.await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null)) {
            throw new AssertionError("no screen opened by " + activity);
        }
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the next screen and opens it, checking it is of the class expected. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = next(from);
        if (!cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("opened " + intent.getComponent().getClassName() + ", not " + cls.getName());
        }
        return launch(cls, intent);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        SdkTestSupport.await(() -> true);
    }

    static void click(Activity a, int id) {
        click(a.getWindow().getDecorView(), id);
    }

    /** The message of the dialog on screen, or null. */
    static String dialogMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        TextView tv = (TextView) d.findViewById(android.R.id.message);
        return tv == null ? null : tv.getText().toString();
    }

    /** Presses a button of the alert dialog on screen. */
    static void pressDialogButton(int which) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        SdkTestSupport.await(() -> true);
    }

    /** Picks the item with this label in the list dialog on screen. */
    static void pickListDialogItem(android.support.v4.app.FragmentActivity a, String label) {
        android.support.v4.app.Fragment f = a.getSupportFragmentManager().findFragmentByTag("dialog");
        android.widget.ListView lv = (android.widget.ListView) f.getView().findViewById(R.id.listview);
        for (int i = 0; i < lv.getCount(); ++i) {
            if (label.equals(((com.obnezo.app.util.ListDialogItem) lv.getItemAtPosition(i)).label)) {
                lv.performItemClick(null, i, i);
                SdkTestSupport.await(() -> true);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Clicks the row of the list whose item prints (toString or contact name) as this text. */
    static void clickRow(android.widget.ListView lv, String name) {
        for (int i = 0; i < lv.getCount(); ++i) {
            Object item = lv.getItemAtPosition(i);
            String label = item instanceof ContactsItem ? ((ContactsItem) item).contact.getDisplayName() : String.valueOf(item);
            if (name.equals(label)) {
                lv.performItemClick(null, i, i);
                SdkTestSupport.await(() -> true);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Hands the result the finished screen set back to the screen that opened it for a result. */
    static void returnResult(Activity from, Intent request, Activity finished) {
        org.robolectric.shadows.ShadowActivity s = Shadows.shadowOf(finished);
        if (!finished.isFinishing()) {
            throw new AssertionError(finished + " did not finish");
        }
        Shadows.shadowOf(from).receiveResult(request, s.getResultCode(), s.getResultIntent());
        SdkTestSupport.await(() -> true);
    }

    /** Every visible text under the view, in layout order. */
    static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); ++i) {
                texts(g.getChildAt(i), out);
            }
        }
        return out;
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView(), new ArrayList<String>());
    }

    /**
     * The device's contacts provider: two contacts, Bob Brown (FRIEND) and Carl Clark (1212),
     * each a name row and a mobile number row in ContactsContract.Data.
     */
    public static class AddressBook extends ContentProvider {
        private static final String[] COLUMNS = {
            ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.NAME_RAW_CONTACT_ID, ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.PHOTO_URI, ContactsContract.Data.MIMETYPE, "data1", "data2", "data3", "data4", "data5",
            ContactsContract.Contacts.DISPLAY_NAME};
        private static final Object[][] ROWS = {
            {"bob", 1L, 1L, 11L, 11L, null, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                "Bob Brown", "Bob", "Brown", null, null, "Bob Brown"},
            {"bob", 2L, 1L, 11L, 11L, null, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                "06 22222222", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, FRIEND, null, "Bob Brown"},
            {"carl", 3L, 2L, 12L, 12L, null, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                "Carl Clark", "Carl", "Clark", null, null, "Carl Clark"},
            {"carl", 4L, 2L, 12L, 12L, null, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                "1212", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, null, null, "Carl Clark"},
        };

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(COLUMNS);
            String lookupKey = null;
            if (selection != null && selection.startsWith(ContactsContract.Data.LOOKUP_KEY + "=?")) {
                lookupKey = args[0];
            } else if (uri.getPath().startsWith("/contacts/lookup/")) {
                lookupKey = uri.getPathSegments().get(2);
            }
            String number = uri.getPath().startsWith("/phone_lookup/") ? uri.getLastPathSegment() : null;
            for (Object[] row : ROWS) {
                if ((lookupKey == null || lookupKey.equals(row[0])) && (number == null || number.equals(row[10]))) {
                    c.addRow(row);
                }
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
