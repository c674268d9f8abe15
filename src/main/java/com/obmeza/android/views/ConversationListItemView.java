/*
 * Renders one conversation as a list row. setConversation builds the title, picks the avatar and
 * fallback icon, shows a new-message marker and formats the last message's time and text. The text
 * goes through getBodyWithEmoticons, which escapes it and rewrites smiley sequences into HTML img
 * tags, and Html.fromHtml then calls the inner ImageGetter to turn each tag's name into a small
 * drawable. The stored conversation is dropped when the view leaves the window.
 */
package com.obmeza.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.R;
import com.obmeza.android.resources.helpers.ConversationHelper;
import com.obmeza.android.utils.UIUtils;
import com.obmeza.android.utils.locking.Sync;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.cache.manager.ImageCache;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ConversationListItemView extends RelativeLayout {

    private static final String LOG_TAG = "Messenger.ConversationListItemView";

    /**
     * Set by setConversation and cleared in onDetachedFromWindow, so getConversation returns null
     * for a detached row.
     */
    private IConversation conversation;

    public ConversationListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IConversation getConversation() {
        return conversation;
    }

    /**
     * data and its member list must be non-null, since the member count is read before any check.
     * The signed-in user is used both to build the members text and to find the other person in a
     * one-to-one chat.
     */
    public void setConversation(TalnoRioApplication app, final IConversation data) {
        this.conversation = data;

        TextView lastMessageDate = (TextView) findViewById(R.id.lastMessageTimestamp);
        TextView conversationGroupNames = (TextView) findViewById(R.id.conversationlist_groupname);
        TextView messageText = (TextView) findViewById(R.id.lastMessageText);
        ImageView ivConversationIcon = (ImageView) findViewById(R.id.conversationlist_conversation_icon);
        ImageView newMessages = (ImageView) findViewById(R.id.conversationlist_new_messages);

        IMessage lastMessage = data.getLastMessage();
        List<IBriefPerson> participants = data.getMembers();
        int participantCount = participants.size();
        // The title is the topic, or the members text when there is no topic, followed by the
        // member count. For a topic Trip with 3 members it reads Trip (3).
        String nameString = String.format("%s (%d)", data.getTopic() == null ? 
        			ConversationHelper.getMembersAsText(data,(app.getSignedInUser())) : data.getTopic(), participantCount);
        
        // group conversations use their own id; one-to-one conversations use
        // the avatar and id of the first member other than the current user
        String avatarUrl = null;
        String id = null;
        if (data.isGroupConversation()) {
            id = data.getId();
        } else {
            if (participants != null && app != null) {
                IPerson me = app.getSignedInUser();
                for (IBriefPerson p : participants) {
                    // Null entries and the signed-in user are skipped. If the signed-in user is
                    // null or no other member is found, avatarUrl and id both stay null.
                    if (p != null && me != null && !p.getId().equals(me.getId())) {
                        avatarUrl = p.getAvatarUrl();
                        id = p.getId();
                        break;
                    }
                }
            }
        }
        // The second flag is true for one-to-one conversations, and the last reflects whether the
        // conversation is inactive.
        int defaultIcon = UIUtils.getAvatarIconResource(id, !data.isGroupConversation(), true, data.isInActive());
        ivConversationIcon.setTag(avatarUrl);
        ImageCache.getInstance().fetchAndDisplayImage(avatarUrl, ivConversationIcon, defaultIcon);
        conversationGroupNames.setText(nameString);
        // The marker only shows whether there are new messages, not how many.
        if (data.getNewMessageCount() > 0) {
            newMessages.setVisibility(VISIBLE);
        } else {
            newMessages.setVisibility(GONE);
        }

        DateTime now = new DateTime();
        if (lastMessage != null) {
            DateTime dt = lastMessage.getCreatedOn();
            String format = "MM/dd/yy";
            // The clock format is used only when the message is under 24 hours old and falls on
            // the same day of the year. A message at 09:15 viewed at 17:00 that day shows 09:15,
            // while one from 23:50 viewed at 00:10 the next day is under 24 hours old but still
            // shows in MM/dd/yy form. The age test also stops a message from an earlier year on
            // the same day of the year from showing as a time.
            if (now.getMillis() - dt.getMillis() < Sync.ONE_DAY && now.getDayOfYear() == dt.getDayOfYear()) {
                format = "HH:mm";
            }
        	// Converted to the device's default time zone before formatting, so the shown time is
        	// local.
        	DateTime local = new DateTime(lastMessage.getCreatedOn(), DateTimeZone.getDefault());
            lastMessageDate.setText(local.toString(format));
            // With no last message, the timestamp and text views are cleared below.
            messageText.setText(getBodyWithEmoticons(lastMessage.getBody()));
        } else {
            lastMessageDate.setText("");
            messageText.setText("");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before the superclass call, so getConversation stops returning the old data once
        // the row is detached.
        conversation = null;
        super.onDetachedFromWindow();
    }
    
    // helper to replace smilies
    private Spanned getBodyWithEmoticons(String aRawBody) {
        Spanned result = null;
        if (aRawBody != null) {
            // Each pattern is a regex, so literal ( ) * | \ are escaped and the outer parentheses
            // only group. The order matters. "<" is escaped first, which is why the heart pattern
            // looks for "&lt;3". "://" is rewritten before ":/" is matched, so links are not
            // turned into smilies. Longer faces such as ">:-)" and "O:-)" come before ":)" and
            // ":-)" so they are not split.
            String msgBody = aRawBody
                .replaceAll("<", "&lt;")
                .replaceAll("http://", "http&#58;&#47;&#47")
                .replaceAll("https://", "https&#58;&#47;&#47")
                .replaceAll("(>:-\\))", "<img src=\"smiley_16.png\"/>")
                .replaceAll("(>:\\))", "<img src=\"smiley_16.png\"/>")
                .replaceAll("(&lt;3)", "<img src=\"smiley_7.png\"/>")
                .replaceAll("(O:-\\))", "<img src=\"smiley_6.png\"/>")
                .replaceAll("(O:\\))", "<img src=\"smiley_6.png\"/>")
                .replaceAll("(o:\\))", "<img src=\"smiley_6.png\"/>")
                .replaceAll("(o:-\\))", "<img src=\"smiley_6.png\"/>")
                .replaceAll("(:\\))", "<img src=\"smiley_1.png\"/>")
                .replaceAll("(:-\\))", "<img src=\"smiley_1.png\"/>")
                .replaceAll("(:o\\))", "<img src=\"smiley_1.png\"/>")
                .replaceAll("(=\\))", "<img src=\"smiley_1.png\"/>")
                .replaceAll("(:D)", "<img src=\"smiley_2.png\"/>")
                .replaceAll("(:-D)", "<img src=\"smiley_2.png\"/>")
                .replaceAll("(:\\()", "<img src=\"smiley_3.png\"/>")
                .replaceAll("(:-\\()", "<img src=\"smiley_3.png\"/>")
                .replaceAll("(:X)", "<img src=\"smiley_4.png\"/>")
                .replaceAll("(:-X)", "<img src=\"smiley_4.png\"/>")
                .replaceAll("(:x)", "<img src=\"smiley_4.png\"/>")
                .replaceAll("(:-x)", "<img src=\"smiley_4.png\"/>")
                .replaceAll("(:P)", "<img src=\"smiley_5.png\"/>")
                .replaceAll("(:-P)", "<img src=\"smiley_5.png\"/>")
                .replaceAll("(:p)", "<img src=\"smiley_5.png\"/>")
                .replaceAll("(:-p)", "<img src=\"smiley_5.png\"/>")
                .replaceAll("(<3)", "<img src=\"smiley_7.png\"/>")
                .replaceAll("(:/)", "<img src=\"smiley_8.png\"/>")
                .replaceAll("(:-/)", "<img src=\"smiley_8.png\"/>")
                .replaceAll("(:\\\\)", "<img src=\"smiley_8.png\"/>")
                .replaceAll("(:-\\\\)", "<img src=\"smiley_8.png\"/>")
                .replaceAll("(:'\\()", "<img src=\"smiley_9.png\"/>")
                .replaceAll("(:'-\\()", "<img src=\"smiley_9.png\"/>")
                .replaceAll("(;\\*\\()", "<img src=\"smiley_9.png\"/>")
                .replaceAll("(:-\\*)", "<img src=\"smiley_10.png\"/>")
                .replaceAll("(:\\*)", "<img src=\"smiley_10.png\"/>")
                .replaceAll("(B-\\))", "<img src=\"smiley_11.png\"/>")
                .replaceAll("(B\\))", "<img src=\"smiley_11.png\"/>")
                .replaceAll("(8-\\))", "<img src=\"smiley_11.png\"/>")
                .replaceAll("(8\\))", "<img src=\"smiley_11.png\"/>")
                .replaceAll("(;\\))", "<img src=\"smiley_12.png\"/>")
                .replaceAll("(;-\\))", "<img src=\"smiley_12.png\"/>")
                .replaceAll("(;D)", "<img src=\"smiley_12.png\"/>")
                .replaceAll("(;-D)", "<img src=\"smiley_12.png\"/>")
                .replaceAll("(\\*\\))", "<img src=\"smiley_12.png\"/>")
                .replaceAll("(\\*-\\))", "<img src=\"smiley_12.png\"/>")
                .replaceAll("(:-O)", "<img src=\"smiley_13.png\"/>")
                .replaceAll("(:O)", "<img src=\"smiley_13.png\"/>")
                .replaceAll("(:-o)", "<img src=\"smiley_13.png\"/>")
                .replaceAll("(:o)", "<img src=\"smiley_13.png\"/>")
                .replaceAll("(:-0)", "<img src=\"smiley_13.png\"/>")
                .replaceAll("(:0)", "<img src=\"smiley_13.png\"/>")
                .replaceAll("(\\|-\\))", "<img src=\"smiley_14.png\"/>")
                .replaceAll("(I-\\))", "<img src=\"smiley_14.png\"/>")
                .replaceAll("(:S)", "<img src=\"smiley_15.png\"/>")
                .replaceAll("(:-S)", "<img src=\"smiley_15.png\"/>")
                .replaceAll("(:s)", "<img src=\"smiley_15.png\"/>")
                .replaceAll("(:-s)", "<img src=\"smiley_15.png\"/>")
                .replaceAll("(https?&#58;&#47;&#47)(?!;)", "$1;");
            result = Html.fromHtml(msgBody, new ImageGetter(),
                    null);
        }
        return result;
    }

    /**
     * Resolves the img source names written by getBodyWithEmoticons, smiley_1.png to
     * smiley_16.png, to drawable resources of the same name; any other name returns null.
     */
    private class ImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            Drawable resultDrawable = null;
            int resourceToFind = 0;
            if (source.equals("smiley_1.png")) {
                resourceToFind = R.drawable.smiley_1;
            } else if (source.equals("smiley_2.png")) {
                resourceToFind = R.drawable.smiley_2;
            } else if (source.equals("smiley_3.png")) {
                resourceToFind = R.drawable.smiley_3;
            } else if (source.equals("smiley_4.png")) {
                resourceToFind = R.drawable.smiley_4;
            } else if (source.equals("smiley_5.png")) {
                resourceToFind = R.drawable.smiley_5;
            } else if (source.equals("smiley_6.png")) {
                resourceToFind = R.drawable.smiley_6;
            } else if (source.equals("smiley_7.png")) {
                resourceToFind = R.drawable.smiley_7;
            } else if (source.equals("smiley_8.png")) {
                resourceToFind = R.drawable.smiley_8;
            } else if (source.equals("smiley_9.png")) {
                resourceToFind = R.drawable.smiley_9;
            } else if (source.equals("smiley_10.png")) {
                resourceToFind = R.drawable.smiley_10;
            } else if (source.equals("smiley_11.png")) {
                resourceToFind = R.drawable.smiley_11;
            } else if (source.equals("smiley_12.png")) {
                resourceToFind = R.drawable.smiley_12;
            } else if (source.equals("smiley_13.png")) {
                resourceToFind = R.drawable.smiley_13;
            } else if (source.equals("smiley_14.png")) {
                resourceToFind = R.drawable.smiley_14;
            } else if (source.equals("smiley_15.png")) {
                resourceToFind = R.drawable.smiley_15;
            } else if (source.equals("smiley_16.png")) {
                resourceToFind = R.drawable.smiley_16;
            }

            // resourceToFind stays 0 when no name matched, and generated resource ids are never 0,
            // so this test separates found from not found.
            if (resourceToFind > 0)  {
                Drawable drawable = getResources().getDrawable(resourceToFind);
                // make sure that smilies will be nice small
                drawable.setBounds(0, 0, 30, 30);
                // The bounds are fixed at 30 by 30 pixels whatever the drawable's own size, so
                // every smiley takes the same space in the line.
                resultDrawable = drawable;
            }
                     
            return resultDrawable;
        }
    }


}
