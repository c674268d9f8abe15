package com.obnezo.app;

import static com.obnezo.app.PrestoTestSupport.*;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obnezo.sdk.SdkTestSupport;
import com.obnezo.sdk.data.Conversation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.IdtmServer;

/**
 * For the chat screen tests: Bob starts a conversation with the logged-in user on the server, and
 * the user opens it from the conversation list of MainActivity.
 */
final class ChatTestSupport {
    private ChatTestSupport() {}

    /** Logged in, with a conversation Bob started (its push delivered); returns its id. */
    static String conversationWithBob(IdtmServer server, String topic) throws Exception {
        String id = server.startConversation(FRIEND, topic, SdkTestSupport.ME).id;
        SdkTestSupport.deliverPushes(server, SdkTestSupport.ME);
        return id;
    }

    /**
     * Opens MainActivity and taps the conversation's row; returns the chat screen it opens. The SDK is let finish
     * storing the conversation first, as the list drops what is stored while its first load runs.
     */
    static ChatActivity openChat(String conversationId) {
        SdkTestSupport.idle();
        MainActivity main = launch(MainActivity.class);
        ConversationsFragment list = (ConversationsFragment) main.getSupportFragmentManager().getFragments().get(0);
        ListView lv = list.getListView();
        if (!SdkTestSupport.await(() -> row(lv, conversationId) >= 0)) {
            throw new AssertionError("conversation not listed");
        }
        int i = row(lv, conversationId);
        lv.performItemClick(null, i, i);
        ChatActivity chat = follow(main, ChatActivity.class);
        // every conversation starts with its "conversation created" line
        SdkTestSupport.await(() -> fragment(chat).getListAdapter() != null && fragment(chat).getListAdapter().getCount() > 0);
        return chat;
    }

    static ChatFragment fragment(ChatActivity chat) {
        return (ChatFragment) chat.getSupportFragmentManager().findFragmentByTag("messaging");
    }

    /** The bodies of the messages the chat shows, oldest first. */
    static List<String> bodies(ChatActivity chat) {
        ChatAdapter adapter = (ChatAdapter) fragment(chat).getListAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); ++i) {
            out.add(adapter.getItem(i).message.body);
        }
        return out;
    }

    /** The row view the chat binds for its i-th message. */
    static View row(ChatActivity chat, int i) {
        ListView lv = fragment(chat).getListView();
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    /** Index of the message with this body, or -1. */
    static int indexOf(ChatActivity chat, String body) {
        return bodies(chat).indexOf(body);
    }

    /** The views with this id under root, in layout order. */
    static List<View> all(View root, int id, List<View> out) {
        if (root.getId() == id) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); ++i) {
                all(((ViewGroup) root).getChildAt(i), id, out);
            }
        }
        return out;
    }

    /** A scroll by the user's finger that ends with the top of the message list in view. */
    static void scrollToTop(ChatActivity chat) throws Exception {
        ListView lv = fragment(chat).getListView();
        java.lang.reflect.Field f = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) f.get(lv);
        l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        l.onScroll(lv, 0, 3, lv.getCount());
        l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * A ResultReceiver that delivers on its handler's thread, as Android's does (Robolectric's own
     * shadow calls onReceiveResult on the sender's thread, here the SDK's handler thread).
     */
    @Implements(ResultReceiver.class)
    public static class MainThreadResultReceiver {
        @RealObject private ResultReceiver real;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            Handler h = ReflectionHelpers.getField(real, "mHandler");
            Runnable r = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                    ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                    ReflectionHelpers.ClassParameter.from(Bundle.class, resultData));
            if (h != null) {
                h.post(r);
            } else {
                r.run();
            }
        }
    }

    private static int row(ListView lv, String id) {
        for (int i = 0; i < lv.getCount(); ++i) {
            if (((Conversation) lv.getItemAtPosition(i)).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
