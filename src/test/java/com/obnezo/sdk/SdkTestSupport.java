package com.obnezo.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.obnezo.mw.sdk.app.MWManager;
import com.obnezo.mw.sdk.storage.MWStorageHandler;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.service.PushBroadcastReceiver;
import com.obnezo.sdk.storage.StorageHandler;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.IdtmServer;
import standin.MagicWordServer;

/**
 * Shared plumbing for Presto tests under Robolectric. Robolectric only records startService calls, so pump() hands
 * each recorded intent to the service the app names (AppService, MWService), created once per test with
 * Robolectric.buildService(...).create() and driven with startCommand, as Android would. await() pumps, runs the main
 * looper (where manager callbacks arrive), moves the clock and waits for the handler threads, up to 30 s. listener() records the
 * callbacks of any manager listener interface; result() waits for the one that ends a request.
 */
public final class SdkTestSupport {
    public static final String ME = "+31611111111";
    public static final String PASSWORD = "secret-1";

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<Object[]> calls = new ArrayList<>();
    private static int startId;

    private SdkTestSupport() {}

    /** Starts the stand-ins and the SDK as the app does (AppManager.init, MWManager.init). */
    public static IdtmServer start() {
        reset();
        // Android has the "BC" provider the SDK's ciphers ask for (push socket, stored password); the JVM has not.
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
        MagicWordServer.start();
        IdtmServer server = IdtmServer.start();
        AppManager.getInstance().init(app());
        MWManager.getInstance().init(app());
        pump();
        return server;
    }

    /** Ends the SDK once its handler threads are idle, so no late one writes into the next test's fresh storage. */
    public static void stop() {
        if (!services.isEmpty()) idle();
        AppManager.getInstance().stop();
        MWManager.getInstance().stop();
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        reset();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Hands every service start the app made to its service. */
    public static void pump() {
        Intent i;
        while ((i = Shadows.shadowOf(app()).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                ServiceController<? extends Service> c = services.get(cls);
                if (c == null) {
                    services.put(cls, c = Robolectric.buildService(cls, i).create());
                }
                c.withIntent(i).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static boolean await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            pump();
            // Robolectric's clock only moves when told: 50 ms of it per round lets delayed handler messages fire.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return false;
    }

    /**
     * Waits (at most 30 s) until the services' handler threads have nothing left to run now: each one runs what it holds,
     * then no queue has a message due and no handler is in the middle of one, two rounds in a row (work one handler
     * hands to another, like the login's init chain, is caught by the next round). Messages delayed to later stay queued.
     */
    public static void idle() {
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 2; ) {
            pump();
            ShadowLooper.idleMainLooper();
            List<Handler> handlers = handlers();
            for (Handler h : handlers) {
                CountDownLatch ran = new CountDownLatch(1);
                if (!h.post(ran::countDown)) continue; // its looper has quit
                try {
                    if (!ran.await(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) throw new AssertionError("SDK not idle after 30 s");
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            boolean busy = false;
            for (Handler h : handlers) busy |= !h.getLooper().getQueue().isIdle() || Boolean.TRUE.equals(get(h, "processing"));
            quiet = busy ? 0 : quiet + 1;
        }
        ShadowLooper.idleMainLooper();
    }

    /** The handlers the running services hold in their fields (alone or in a list). */
    private static List<Handler> handlers() {
        List<Handler> out = new ArrayList<>();
        for (ServiceController<? extends Service> c : services.values()) {
            for (Field f : c.get().getClass().getDeclaredFields()) {
                Object v = get(c.get(), f.getName());
                if (v instanceof Handler) out.add((Handler) v);
                if (v instanceof Collection) for (Object o : (Collection<?>) v) if (o instanceof Handler) out.add((Handler) o);
            }
        }
        return out;
    }

    /** A field's value, looked up through the object's superclasses; null if none has it. */
    private static Object get(Object o, String name) {
        for (Class<?> cls = o.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** A listener of the given manager interface that records every callback. */
    public static <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener";
            }
            synchronized (calls) {
                Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                call[0] = m.getName();
                if (args != null) System.arraycopy(args, 0, call, 1, args.length);
                calls.add(call);
            }
            return null;
        }));
    }

    /** Waits for the callback that ends the request: its result bundle ("status" 2), or one holding "status" 3 and "requesterror". */
    public static Bundle result(Object request) {
        Object[][] found = new Object[1][];
        if (!await(() -> (found[0] = findCall(request)) != null)) throw new AssertionError("no result for " + request);
        if (found[0][2] instanceof Bundle) return (Bundle) found[0][2];
        Bundle b = new Bundle();
        b.putInt("status", AppRequest.STATUS_FAILED);
        if (found[0][2] instanceof RequestError) b.putParcelable("requesterror", (RequestError) found[0][2]);
        return b;
    }

    /** Arguments of the first recorded callback with this name, after waiting for it. */
    public static Object[] call(String method) {
        Object[][] found = new Object[1][];
        if (!await(() -> (found[0] = findCall(method)) != null)) throw new AssertionError("no callback " + method);
        return found[0];
    }

    private static Object[] findCall(Object key) {
        synchronized (calls) {
            for (Object[] c : calls) {
                String name = (String) c[0];
                if (key instanceof String ? name.equals(key) : (name.endsWith("RequestFinished") || name.endsWith("RequestFailed")) && c.length > 1 && c[1] == key) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Creates the account on the server, logs in through UserManager, as the login screen does, and waits for the SDK to be idle. */
    public static void login(IdtmServer server, String msisdn, String password) {
        server.addAccount(msisdn, password, "Ann", "Smith");
        AppManager.getUserManager().addListener(listener(com.obnezo.sdk.app.UserListener.class));
        Bundle b = result(AppManager.getUserManager().login(msisdn, password));
        if (b.getInt("status") != AppRequest.STATUS_FINISHED) throw new AssertionError("login failed: " + b.get("requesterror"));
        // A login starts the SDK's init chain (conversations, message deliveries, then a refresh of everything) on the
        // handler threads; a test acting meanwhile races it, e.g. a refresh storing again a conversation just deleted.
        idle();
    }

    /** Delivers the pushes the server recorded for the account as the GCM broadcast PushBroadcastReceiver reads. */
    public static int deliverPushes(IdtmServer server, String msisdn) {
        List<String> pushes = server.takePushes(msisdn);
        for (String json : pushes) deliverPush(json);
        return pushes.size();
    }

    /** Delivers one push ("meta_data" JSON) as GCM's RECEIVE broadcast to PushBroadcastReceiver. */
    public static void deliverPush(String json) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        i.setClass(app(), PushBroadcastReceiver.class);
        i.putExtra("from", AppManager.getApplicationMetaData(app(), "idtm_gcm_project_number"));
        i.putExtra("meta_data", json);
        app().sendBroadcast(i);
        ShadowLooper.idleMainLooper();
        pump();
    }

    /** Sends an intent the way the system reports an SMS result: an ordered broadcast with the result code. */
    public static void sendResult(Intent intent, int resultCode) {
        app().sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
        ShadowLooper.idleMainLooper();
        pump();
    }

    public static final int RESULT_OK = Activity.RESULT_OK;

    /** The device's contacts provider (Robolectric has none): an empty address book. */
    public static class AddressBook extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            return new android.database.MatrixCursor(projection != null ? projection : new String[] {"_id"});
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Robolectric gives each test a fresh application and files; the SDK's singletons still hold the old ones. */
    private static void reset() {
        synchronized (calls) { calls.clear(); }
        setStatic(StorageHandler.class, "handler", null);
        setStatic(MWStorageHandler.class, "instance", null);
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
