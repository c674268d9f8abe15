/*
 * Turns a list of ChatItem objects into chat rows of thirteen layouts, chosen by message kind and
 * by whether the sender id equals the current user's id. getView picks the row type through
 * getItemType, inflates that layout only when no recycled view is passed, and stores a matching
 * holder in the view tag; fillChatMessageView then casts the holder and binds date, time, sender
 * or status, content and click listeners. set(user, conversation) must run before any row is
 * drawn, because classification and sender lookup dereference both fields. Text bodies receive
 * emoji and MW spans on the SpannableString cached in each ChatItem. Flags on the item keep each
 * step from repeating on later binds, and MW matches come from MWManager and are applied once
 * ci.matches is present.
 */
package com.obnezo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnezo.app.audio.AudioClipItem;
import com.obnezo.app.audio.AudioClipManager;
import com.obnezo.app.audio.AudioClipView;
import com.obnezo.app.emojis.EmojiHandler;
import com.obnezo.app.util.AttachmentClickListener;
import com.obnezo.app.util.MessagingTextView;
import com.obnezo.app.util.MimeTypeHandler;
import com.obnezo.app.util.MultilineAwareMovementMethod;
import com.obnezo.app.util.RoundedTransformation;
import com.obnezo.mw.sdk.app.MWManager;
import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.mw.sdk.util.MWClickListener;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.util.ValueUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Array adapter bound to ChatFragment. It handles all the chat messages and supported types:
 * system messages, and received and sent text, image, video, audio, place and sticker messages.
 *
 * Received messages show the sender in group conversations, sent messages show the status.
 */
class ChatAdapter extends ArrayAdapter<ChatItem> implements MWClickListener, AttachmentClickListener {

  /**
   * Row type ids. They must stay contiguous from 0 to getViewTypeCount() - 1, because ListView
   * uses them to index its recycled views. LEFT types are messages from other senders and RIGHT
   * types are messages whose senderId equals the current user's id.
   */
  private static final int VIEW_LEFT_TEXT = 0;
  private static final int VIEW_RIGHT_TEXT = 1;
  private static final int VIEW_LEFT_IMAGE = 2;
  private static final int VIEW_RIGHT_IMAGE = 3;
  private static final int VIEW_SYSTEM_MESSAGE = 4;
  private static final int VIEW_LEFT_AUDIO = 5;
  private static final int VIEW_RIGHT_AUDIO = 6;
  private static final int VIEW_LEFT_VIDEO = 7;
  private static final int VIEW_RIGHT_VIDEO = 8;
  private static final int VIEW_LEFT_PLACE = 9;
  private static final int VIEW_RIGHT_PLACE = 10;
  private static final int VIEW_LEFT_STICKER = 11;
  private static final int VIEW_RIGHT_STICKER = 12;

  /**
   * Supplies the activity, resources, last location and conversation title, and receives the
   * keyboard and long-click callbacks.
   */
  private ChatFragment fragment;
  /**
   * Stays null until set() runs, and getItemType reads user.id on every bind, so set() must come
   * before the list is drawn.
   */
  private User user;
  private Conversation conversation;
  /**
   * Decides from an attachment's mime type whether it is shown as audio or video.
   */
  private MimeTypeHandler mtHandler;
  private static final String TAG = "app_ChatAdapter";

  /**
   * Pixel size read once in the constructor and passed to EmojiHandler for every text body.
   */
  private float emojiSize;

  /**
   * Text color given to every MW clickable span.
   */
  private int mwColor;

  public ChatAdapter(Context context, ChatFragment fragment,
                     MimeTypeHandler mtHandler, List<ChatItem> list) {
    // A resource id of 0 is enough here because getView is overridden and inflates its own
    // layouts.
    super(context, 0, list);
    this.fragment = fragment;
    this.mtHandler = mtHandler;

    mwColor = context.getResources().getColor(R.color.mw_link_color);
    emojiSize = context.getResources().getDimension(R.dimen.emoji_chatmsg);
  }

  /**
   * Replaces the identity and conversation used for classification and sender names. Rows already
   * on screen keep their old content until they are bound again.
   */
  public void set(User user, Conversation conversation) {
    this.user = user;
    this.conversation = conversation;
  }

  /**
   * Returns the number of types of Views that will be created by getView.
   */
  @Override
  public int getViewTypeCount() {
    // Must equal the number of VIEW_ constants (0 to 12); a smaller count would let ListView hand
    // back a recycled view of another type.
    return 13;
  }

  /**
   * Get the type of View that will be created by getView for the specified item.
   */
  @Override
  public int getItemViewType(int position) {
    // The type is worked out again on every call from the message, so it changes if the message's
    // sender, attachment or system flag changes.
    ChatItem ci = getItem(position);
    return getItemType(ci);
  }

  /**
   * The order of the checks decides the type. System messages win first, then a PLACE attachment,
   * then audio and video mime types, then the STICKER attachment type, and any other attachment is
   * shown as an image. For example, a non-place attachment sent by the current user with a video
   * mime type returns VIEW_RIGHT_VIDEO (8), even if its attachment type is STICKER.
   */
  private int getItemType(ChatItem ci) {
    final ChatMessage m = ci.message;
    // A message whose senderId is null compares unequal, so it is shown as received; user and
    // user.id must not be null.
    boolean userMessage = user.id.equals(m.senderId);
    int type;
    if (m.isSystemMessage()) {
      type = VIEW_SYSTEM_MESSAGE;
    } else if (m.isAttachmentMessage()) {
      MessageAttachment ma = m.attachment;
      if (ma.type == MessageAttachment.AttachmentType.PLACE) {
        type = userMessage ? VIEW_RIGHT_PLACE : VIEW_LEFT_PLACE;
      } else {
        if (mtHandler.isAudioMimeType(ma.mimeType)) {
          type = userMessage ? VIEW_RIGHT_AUDIO : VIEW_LEFT_AUDIO;
        } else if (mtHandler.isVideoMimeType(ma.mimeType)) {
          type = userMessage ? VIEW_RIGHT_VIDEO : VIEW_LEFT_VIDEO;
        } else if (ma.type == MessageAttachment.AttachmentType.STICKER) {
          type = userMessage ? VIEW_RIGHT_STICKER : VIEW_LEFT_STICKER;
        } else {
          type = userMessage ? VIEW_RIGHT_IMAGE : VIEW_LEFT_IMAGE;
        }
      }
    } else if (userMessage) {
      type = VIEW_RIGHT_TEXT;
    } else {
      type = VIEW_LEFT_TEXT;
    }
    return type;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    // Defaults for the first row: the date header and sender are shown, and the top spacer is
    // hidden.
    boolean showTop = false;
    boolean showDate = true;
    boolean showSender = true;
    ChatItem ci = getItem(position);
    if (position > 0) {
      ChatItem prev = getItem(position - 1);
      // The date header appears only when the day changes from the previous item. For example, a
      // message at 23:50 followed by one at 00:10 shows a new header.
      showDate = !ValueUtils.isSameDay(prev.message.createdOn, ci.message.createdOn);
      // Because showSender already includes showDate, showTop ends up equal to showSender. For
      // example, a same-day message from the same sender as the one before it hides the sender,
      // the date and the top space.
      showSender = showDate || !ci.message.sameSender(prev.message);
      showTop = showSender || showDate;
    }

    ViewHolder vh = null;
    int type = getItemViewType(position);

    // ListView only passes back a view created for the same item type, so the tagged holder's
    // class matches the casts in fillChatMessageView.
    if (view != null) {
      vh = (ViewHolder) view.getTag();
    } else {
      final LayoutInflater li = fragment.getActivity().getLayoutInflater();
      // Each case pairs a layout with the holder subclass that fillChatMessageView later casts to
      // for the same type.
      switch (type) {
        case VIEW_LEFT_TEXT:
          view = li.inflate(R.layout.chat_text_left, parent, false);
          vh = new TextViewHolder(type, view);
          break;
        case VIEW_RIGHT_TEXT:
          view = li.inflate(R.layout.chat_text_right, parent, false);
          vh = new TextViewHolder(type, view);
          break;
        case VIEW_LEFT_IMAGE:
          view = li.inflate(R.layout.chat_image_left, parent, false);
          vh = new ImageViewHolder(type, view);
          break;
        case VIEW_RIGHT_IMAGE:
          view = li.inflate(R.layout.chat_image_right, parent, false);
          vh = new ImageViewHolder(type, view);
          break;
        case VIEW_SYSTEM_MESSAGE:
          view = li.inflate(R.layout.chat_system_message, parent, false);
          vh = new SystemMessageHolder(type, view);
          break;
        case VIEW_LEFT_AUDIO:
          view = li.inflate(R.layout.chat_audio_left, parent, false);
          vh = new AudioViewHolder(type, view);
          break;
        case VIEW_RIGHT_AUDIO:
          view = li.inflate(R.layout.chat_audio_right, parent, false);
          vh = new AudioViewHolder(type, view);
          break;
        case VIEW_LEFT_VIDEO:
          view = li.inflate(R.layout.chat_video_left, parent, false);
          vh = new VideoViewHolder(type, view);
          break;
        case VIEW_RIGHT_VIDEO:
          view = li.inflate(R.layout.chat_video_right, parent, false);
          vh = new VideoViewHolder(type, view);
          break;
        case VIEW_LEFT_PLACE:
          view = li.inflate(R.layout.chat_place_left, parent, false);
          vh = new PlaceViewHolder(type, view);
          break;
        case VIEW_RIGHT_PLACE:
          view = li.inflate(R.layout.chat_place_right, parent, false);
          vh = new PlaceViewHolder(type, view);
          break;
        case VIEW_LEFT_STICKER:
          view = li.inflate(R.layout.chat_sticker_left, parent, false);
          vh = new StickerViewHolder(type, view);
          break;
        case VIEW_RIGHT_STICKER:
          view = li.inflate(R.layout.chat_sticker_right, parent, false);
          vh = new StickerViewHolder(type, view);
          break;
      }
      // The holder is stored in the tag so later binds can skip findViewById and can tell which
      // message the row last showed.
      view.setTag(vh);
    }

    if (ci != null && vh != null) {
      fillChatMessageView(type, vh, ci, showSender, showDate, showTop, false);
      // messageId is updated only after filling. The fill methods therefore still see the
      // previously shown message id, and they reuse the current thumbnail only when the recycled
      // row already showed this message.
      vh.messageId = ci.message.id;
    }

    return view;
  }

  /**
   * Refreshes one visible row in place without going through getView, passing updateThumb as true.
   * If the item's type no longer matches the holder's type, nothing happens and the row keeps its
   * old content until the list redraws it.
   */
  void updateView(View v, ChatItem item, int position) {
    boolean showTop = false;
    boolean showDate = true;
    boolean showSender = true;
    if (position > 0) {
      ChatItem prev = getItem(position - 1);
      showDate = !ValueUtils.isSameDay(prev.message.createdOn, item.message.createdOn);
      showSender = showDate || !item.message.sameSender(prev.message);
      showTop = showSender || showDate;
    }

    // v must be a row built by getView, because only those carry a ViewHolder tag.
    ViewHolder vh = (ViewHolder)v.getTag();
    if (vh != null) {
      int itemType = getItemType(item);
      if (itemType == vh.type) {
        // messageId is set before filling, unlike in getView. The thumbnail checks then always
        // match, so the image already shown serves as the placeholder while Picasso reloads it.
        vh.messageId = item.message.id;
        fillChatMessageView(itemType, vh, item, showSender, showDate, showTop, true);
      }
    }
  }

  /** Set the content of the MessagingTextView component. */
  private void setBodyText(ChatItem ci, TextView tv) {
    // system messages and empty bodies are set as plain text
    if (ci.message.isSystemMessage() || TextUtils.isEmpty(ci.message.body)) {
      // Plain text skips the emoji and MW span work entirely.
      tv.setText(ci.message.body);
      return;
    }

    // The SpannableString is cached on the ChatItem, so spans added on earlier binds are still
    // there. The emojiAdded and mwAdded flags stop the same spans from being added twice.
    SpannableString s = ci.getSpannableString();

    // add emojis
    if (!ci.emojiAdded) {
      EmojiHandler.addEmojis(getContext(), s, emojiSize);
      ci.emojiAdded = true;
    }

    // add MagicWord spans
    // pending and failed messages are not processed
    if (ci.message.status == ChatMessage.ChatMessageStatus.PENDING
        || ci.message.status == ChatMessage.ChatMessageStatus.FAILED) {
      // nothing
    } else if (ci.matches == null) {
      // isProcessingMws makes sure only one processing request is made per item, however often the
      // row is rebound while ci.matches is still null.
      if (!ci.isProcessingMws) {
        loadMWContent(ci);
      }
    } else if (!ci.mwAdded) {
      // An empty match list still sets mwAdded, so later binds do not look at the matches again.
      if (ci.matches.size() > 0) {
        addMWSpans(s, mwColor, ci.matches, this);
      }
      ci.mwAdded = true;
    }

    // set the spannable string together with the spans set earlier
    tv.setText(ci.spanString);
  }

  private void loadMWContent(ChatItem item) {
    ChatMessage m = item.message;
    // The MWMessage is built from the chat message's id, conversation id, sender, body and
    // creation time.
    MWMessage message = new MWMessage(m.id, m.conversationId, m.senderId, m.body, m.createdOn);
    // When the fragment has a last known location, its latitude and longitude go along with the
    // message.
    Location l = fragment.getLastLocation();
    if (l != null) {
      MWManager.getInstance().processMessage(message, l.getLatitude(), l.getLongitude(), false);
    } else {
      // Without a location, -1.0 is passed for both coordinates.
      MWManager.getInstance().processMessage(message, -1.0, -1.0, false);
    }
    // Set right after the request so the next bind does not start another one while matches are
    // still null.
    item.isProcessingMws = true;
  }

  /** Fill the views of a Chat Message based on the type. */
  private void fillChatMessageView(int type, ViewHolder vh, ChatItem ci,
                                   boolean showSender, boolean showDate, boolean showTop,
                                   boolean updateThumb) {
    // Both LEFT and RIGHT variants share a fill method, which uses the type to choose between
    // showing the sender and showing the status.
    switch (type) {
      case VIEW_RIGHT_TEXT:
      case VIEW_LEFT_TEXT:
        fillText(type, (TextViewHolder) vh, ci, showSender, showDate, showTop);
        break;
      case VIEW_SYSTEM_MESSAGE:
        fillSystemMessage((SystemMessageHolder) vh, ci, showSender, showDate, showTop);
        break;
      case VIEW_LEFT_AUDIO:
      case VIEW_RIGHT_AUDIO:
        fillAudio(type, (AudioViewHolder) vh, ci, showSender, showDate, showTop);
        break;
      case VIEW_LEFT_IMAGE:
      case VIEW_RIGHT_IMAGE:
        fillImage(type, (ImageViewHolder) vh, ci, showSender, showDate, showTop, updateThumb);
        break;
      case VIEW_LEFT_VIDEO:
      case VIEW_RIGHT_VIDEO:
        fillVideo(type, (VideoViewHolder) vh, ci, showSender, showDate, showTop, updateThumb);
        break;
      case VIEW_LEFT_PLACE:
      case VIEW_RIGHT_PLACE:
        fillPlace(type, (PlaceViewHolder) vh, ci, showSender, showDate, showTop, updateThumb);
        break;
      case VIEW_LEFT_STICKER:
      case VIEW_RIGHT_STICKER:
        fillSticker(type, (StickerViewHolder) vh, ci, showSender, showDate, showTop, updateThumb);
        break;
    }
  }

  /** Set the text display for the status */
  private void setStates(ViewHolder holder, ChatItem chatItem) {
    // The status text comes from ConversationsFragment, so sent rows and the conversation list
    // show the same wording.
    holder.status.setText(ConversationsFragment.getStatusString(chatItem.message.status));
  }

  private void setTime(ViewHolder holder, ChatItem chatItem) {
    // Only the time of day is shown in the bubble; the day itself goes in the separate date
    // header.
    String time = DateUtils.formatDateTime(getContext(), chatItem.message.createdOn,
            DateUtils.FORMAT_SHOW_TIME);
    holder.time.setText(time);
  }

  private void setDate(ViewHolder holder, ChatItem chatItem, boolean showDate) {
    // date is null for layouts without a date view, and in that case nothing is changed.
    if (holder.date != null) {
      if (showDate) {
        holder.date.setVisibility(View.VISIBLE);
        String date = ConversationsFragment.getDateString(chatItem.message.createdOn,
                fragment.getResources(), getContext(), false);
        holder.date.setText(date);
      } else {
        holder.date.setVisibility(View.GONE);
      }
    }
  }

  private void setSender(ViewHolder holder, ChatItem chatItem, boolean showName) {
    // The sender name appears only in group conversations and only on rows where showSender holds.
    if (conversation.isGroup && showName) {
      holder.sender.setVisibility(View.VISIBLE);
      Contact c = conversation.getContact(chatItem.message.senderId);
      String s;
      // A sender missing from the conversation's contacts gets the unknown-contact string, and a
      // contact with an empty display name gets app_name_empty. getDisplayName must not return
      // null, or the length() call throws.
      if (c == null) {
        s = fragment.getResources().getString(R.string.app_unknown_contact);
      } else {
        s = c.getDisplayName();
        if (s.length() == 0) {
          s = fragment.getResources().getString(R.string.app_name_empty);
        }
      }
      holder.sender.setText(s);
    } else {
      holder.sender.setVisibility(View.GONE);
    }
  }

  /** Fill the content of a system message view. */
  private void fillSystemMessage(SystemMessageHolder holder, ChatItem item,
                                 boolean showSender, boolean showDate, boolean showTop) {
    // System bodies are set directly, so they get no emoji, MW or sender processing.
    holder.body.setText(item.message.body);
    setTopSpace(holder, showTop);
    setDate(holder, item, showDate);
  }

  /** Fill the content of a message containing text */
  private void fillText(int type, TextViewHolder holder, final ChatItem item,
                        boolean showSender, boolean showDate, boolean showTop) {
    setDate(holder, item, showDate);
    setTime(holder, item);
    setBodyText(item, holder.body);
    // add links using Linkify
    Linkify.addLinks(holder.body, Linkify.ALL);
    // A movement method is what lets the clickable spans in the body react to taps.
    holder.body.setMovementMethod(MultilineAwareMovementMethod.getInstance());

    // Received rows show who sent them, and sent rows show the delivery status instead.
    if (type == VIEW_LEFT_TEXT) {
      setSender(holder, item, showSender);
    } else {
      setStates(holder, item);
    }
    setTopSpace(holder, showTop);

    // Listeners are created again on each bind so they capture this item; a recycled row would
    // otherwise report the message it showed before.
    holder.textLayout.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
            fragment.onMessageLongClicked(item.message);
            return true;
        }
    });

    // The body gets its own long-click listener as well, so a long press on the text reaches the
    // fragment the same way a press on textLayout does.
    holder.body.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
            fragment.onMessageLongClicked(item.message);
            return true;
        }
    });
  }

  /**
   * The spacer above the bubble separates groups of messages. Layouts without top_space leave it
   * null, and nothing is changed.
   */
  private void setTopSpace(ViewHolder holder, boolean showTop) {
    if (holder.top != null) {
      holder.top.setVisibility(showTop ? View.VISIBLE : View.GONE);
    }
  }

  /** Fill the content of a message containing an audio attachment. */
  private void fillAudio(int type, AudioViewHolder holder, final ChatItem item,
                         boolean showSender, boolean showDate, boolean showTop) {
    // The avatar is cleared when the sender is not found among the conversation contacts.
    Contact contact = conversation.getContact(item.message.senderId);
    // The avatar is cleared (null) when the sender is not found among the conversation's contacts.
    holder.audio.setAvatar(contact != null ? contact.avatarUrl : null);
    setDate(holder, item, showDate);
    setTime(holder, item);
    if (type == VIEW_LEFT_AUDIO) {
      setSender(holder, item, showSender);
    } else {
      setStates(holder, item);
    }
    setTopSpace(holder, showTop);

    // The AudioClipItem is created once per ChatItem and kept on the item, not the view, so a
    // recycled AudioClipView is given the state of whichever message it now shows.
    if (item.audioClipItem == null) {
      item.audioClipItem = new AudioClipItem();
    }
    holder.audio.setAudioClipItem(item.audioClipItem);
    holder.audio.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Taps go to AudioClipManager through onAudioAttachmentClick.
            onAudioAttachmentClick(item);
        }
    });
    holder.audio.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
            fragment.onMessageLongClicked(item.message);
            return true;
        }
    });
  }

  private void fillSticker(int type, StickerViewHolder holder, final ChatItem item,
                           boolean showSender, boolean showDate, boolean showTop,
                           boolean updateThumb) {
    MessageAttachment ma = item.message.attachment;
    // Stickers load the full attachment url with centerInside and no rounded corners, unlike
    // images and videos, which load a thumbnail with centerCrop.
    Picasso pico = Picasso.with(getContext());
    // use the current drawable as placeholder if the view holder
    // is reused for the current message
    Drawable currentThumb = null;
    // Only when the holder last showed this same message is its current drawable used as the
    // placeholder, so the row does not flash the empty placeholder while reloading.
    if (item.message.id.equals(holder.messageId)) {
      currentThumb = holder.sticker.getDrawable();
    }
    if (currentThumb != null) {
      pico.load(ma.url)
          .placeholder(currentThumb)
          .resizeDimen(R.dimen.attachment_width, R.dimen.attachment_height)
          .centerInside()
          .error(R.drawable.attachment_camera)
          .into(holder.sticker);
    } else {
      // A different or new message starts from the empty placeholder, so a recycled row never
      // briefly shows the previous sticker.
      pico.load(ma.url)
          .placeholder(R.drawable.attachment_empty)
          .resizeDimen(R.dimen.attachment_width, R.dimen.attachment_height)
          .centerInside()
          .error(R.drawable.attachment_camera)
          .into(holder.sticker);
    }
    setDate(holder, item, showDate);
    setTime(holder, item);

    if (type == VIEW_LEFT_STICKER) {
      setSender(holder, item, showSender);
    } else {
      setStates(holder, item);
    }
    setTopSpace(holder, showTop);

    holder.sticker.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
            fragment.onMessageLongClicked(item.message);
            return true;
        }
    });
  }

  /** Fill the content of a message containing an image attachment. */
  private void fillImage(int type, ImageViewHolder holder, final ChatItem item,
                         boolean showSender, boolean showDate, boolean showTop,
                         boolean updateThumb) {
    MessageAttachment ma = item.message.attachment;
    setDate(holder, item, showDate);
    setTime(holder, item);

    Drawable currentThumb = null;
    // Same reuse rule as for stickers: the current drawable is kept as the placeholder only when
    // this holder last bound this message.
    if (item.message.id.equals(holder.messageId)) {
      currentThumb = holder.image.getDrawable();
    }

    Context c = getContext();
    Picasso pico = Picasso.with(c);
    Resources res = c.getResources();
    if (currentThumb != null) {
      // The thumbnail is cropped to the attachment size and given rounded corners with the overlay
      // color. The last argument is false here and true for videos.
      pico.load(ma.thumbnailUrl)
          .placeholder(currentThumb)
          .resizeDimen(R.dimen.attachment_width, R.dimen.attachment_height)
          .centerCrop()
          .error(R.drawable.attachment_camera)
          .transform(new RoundedTransformation(res.getColor(R.color.app_attachment_overlay),
                  res.getDimensionPixelSize(R.dimen.attachment_round_corner_radius), false))
          .into(holder.image);
    } else {
      pico.load(ma.thumbnailUrl)
          .placeholder(R.drawable.attachment_empty)
          .resizeDimen(R.dimen.attachment_width, R.dimen.attachment_height)
          .centerCrop()
          .error(R.drawable.attachment_camera)
          .transform(new RoundedTransformation(res.getColor(R.color.app_attachment_overlay),
                  res.getDimensionPixelSize(R.dimen.attachment_round_corner_radius), false))
          .into(holder.image);
    }

    if (type == VIEW_LEFT_IMAGE) {
      setSender(holder, item, showSender);
    } else {
      setStates(holder, item);
    }
    setTopSpace(holder, showTop);

    holder.image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // The tap opens the full attachment url, not the thumbnail shown in the row.
        onImageAttachmentClick(item.message.attachment);
      }
    });

    holder.image.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
            fragment.onMessageLongClicked(item.message);
            return true;
        }
    });
  }

  /** Fill the content of a message containing a video attachment. */
  private void fillVideo(int type, VideoViewHolder holder, final ChatItem item,
                         boolean showSender, boolean showDate,
                         boolean showTop, boolean updateThumb) {
    setDate(holder, item, showDate);
    setTime(holder, item);

    MessageAttachment ma = item.message.attachment;
    Context c = getContext();
    Picasso pico = Picasso.with(c);
    Resources res = c.getResources();
    Drawable drawableCurrentThumb = null;
    // The current thumbnail is reused only when the holder last showed this message, otherwise the
    // video placeholder is used.
    if (item.message.id.equals(holder.messageId)) {
      drawableCurrentThumb = holder.video.getDrawable();
    }

    if (drawableCurrentThumb != null) {
      pico.load(ma.thumbnailUrl)
          .placeholder(drawableCurrentThumb)
          .resizeDimen(R.dimen.attachment_width, R.dimen.attachment_height)
          .centerCrop()
          .error(R.drawable.attachment_video)
          .transform(new RoundedTransformation(res.getColor(R.color.app_attachment_overlay),
                  res.getDimensionPixelSize(R.dimen.attachment_round_corner_radius), true))
          .into(holder.video);
    } else {
      // The video drawable serves both as the placeholder and as the error image, so a failed load
      // looks the same as a pending one.
      pico.load(ma.thumbnailUrl)
          .placeholder(R.drawable.attachment_video)
          .resizeDimen(R.dimen.attachment_width, R.dimen.attachment_height)
          .centerCrop()
          .error(R.drawable.attachment_video)
          .transform(new RoundedTransformation(res.getColor(R.color.app_attachment_overlay),
                  res.getDimensionPixelSize(R.dimen.attachment_round_corner_radius), true))
          .into(holder.video);
    }

    if (type == VIEW_LEFT_VIDEO) {
      setSender(holder, item, showSender);
    } else {
      setStates(holder, item);
    }
    setTopSpace(holder, showTop);

    holder.video.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        onVideoAttachmentClick(item.message.attachment);
      }
    });
    holder.video.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
            fragment.onMessageLongClicked(item.message);
            return true;
        }
    });
  }

  /** Fill the content of a message containing a place attachment. */
  private void fillPlace(int type, PlaceViewHolder holder, final ChatItem item,
                         boolean showSender, boolean showDate,
                         boolean showTop, boolean updateThumb) {
    setDate(holder, item, showDate);
    setTime(holder, item);

    Context c = getContext();
    Picasso pico = Picasso.with(c);
    Resources res = c.getResources();

    // Place rows always start from the place placeholder; they never reuse the current drawable as
    // the other attachment rows do.
    pico.load(item.message.attachment.thumbnailUrl)
        .placeholder(R.drawable.attachment_place)
        .resizeDimen(R.dimen.attachment_width, R.dimen.attachment_height)
        .centerInside()
        .error(R.drawable.attachment_place)
        .transform(new RoundedTransformation(res.getColor(R.color.app_attachment_overlay),
                res.getDimensionPixelSize(R.dimen.attachment_round_corner_radius), false))
        .into(holder.place);

    if (type == VIEW_LEFT_PLACE) {
      setSender(holder, item, showSender);
    } else {
      setStates(holder, item);
    }
    setTopSpace(holder, showTop);

    holder.place.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // The place is opened by its placeId, not by a url.
        onPlaceAttachmentClick(item.message.attachment);
      }
    });
    holder.place.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
            fragment.onMessageLongClicked(item.message);
            return true;
        }
    });
  }

  @Override
  //navigates on url, when magicword clicked
  public void onMWClicked(String url) {
    // The keyboard is closed before the web page opens.
    fragment.closeKeyboard(true);
    openWebAttachment(url);
  }

  private void openWebAttachment(String url) {
    Activity a = fragment.getActivity();

    // WebActivity receives the conversation title and the url as the extras "title" and "url".
    Intent i = new Intent(a, WebActivity.class);
    i.putExtra("title", fragment.getConversationTitle());
    i.putExtra("url", url);
    a.startActivity(i);
  }

  private void openVideoAttachment(String url) {
    Activity a = fragment.getActivity();

    // Uses the same "title" and "url" extras as the web and image viewers.
    Intent i = new Intent(a, VideoActivity.class);
    i.putExtra("title", fragment.getConversationTitle());
    i.putExtra("url", url);
    a.startActivity(i);
  }

  private void openImageAttachment(String url) {
    Activity a = fragment.getActivity();

    Intent i = new Intent(a, ImageActivity.class);
    i.putExtra("title", fragment.getConversationTitle());
    i.putExtra("url", url);
    a.startActivity(i);
  }

  private void openPlaceAttachment(String placeId) {
    Activity a = fragment.getActivity();

    // Unlike the other viewers, the place screen gets its id under "reference_id" and a fixed
    // title string instead of the conversation title.
    Intent i = new Intent(a, PlaceDetailActivity.class);
    i.putExtra("reference_id", placeId);
    i.putExtra("title", a.getString(R.string.app_title_place_detail_page));
    a.startActivity(i);
  }

  /** Add magic words spans to the text. */
  private void addMWSpans(SpannableString ss, final int color,
                          List<MWMatch> matches, final MWClickListener listener) {
    // Each match gets its own span object capturing its own MWMatch, so each span opens its own
    // url.
    for (final MWMatch m : matches) {
      ClickableSpan cs = new ClickableSpan() {
        @Override
        public void onClick(View v) {
          listener.onMWClicked(m.magicWord.url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
          // super applies the default link styling and underline; the color is then replaced with
          // the MW color.
          super.updateDrawState(ds);
          ds.setColor(color);
        }
      };
      // m.start and m.end must lie within the body's length, otherwise setSpan throws.
      ss.setSpan(cs, m.start, m.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  /**
   * Open the content in an external viewer, or in the web view if no viewer can handle it.
   * @param url The url of the content
   * @param mimeType The mime type of the content
   */
  private void openExternalViewer(String url, String mimeType) {
    Uri parsedUri = Uri.parse(url);
    Intent lIntent = new Intent(Intent.ACTION_VIEW);
    // With a null mimeType only the data is set, and the system chooses a handler from the uri
    // alone. The YOUTUBE branch of onVideoAttachmentClick takes this path.
    if (mimeType != null) {
      lIntent.setDataAndType(parsedUri, mimeType);
    } else {
      lIntent.setData(parsedUri);
    }
    Activity a = fragment.getActivity();
    // resolveActivity returns null when no installed app accepts the intent; the url then opens in
    // the in-app WebActivity instead.
    if (lIntent.resolveActivity(a.getPackageManager()) != null) {
      a.startActivity(lIntent);
    } else {
      openWebAttachment(url);
    }
  }

  /** Attachment click handlers. */

  @Override
  public void onImageAttachmentClick(MessageAttachment ma) {
    // The keyboard is closed before the full-size image opens from ma.url.
    fragment.closeKeyboard(true);
    openImageAttachment(ma.url);
  }

  @Override
  public void onAudioAttachmentClick(ChatItem item) {
    // Playback control is handed to the AudioClipManager singleton along with the whole item,
    // whose AudioClipItem holds that clip's state.
    AudioClipManager.getInstance().onAudioClipClicked(item);
  }

  @Override
  public void onPlaceAttachmentClick(MessageAttachment ma) {
    openPlaceAttachment(ma.placeId);
  }

  @Override
  public void onVideoAttachmentClick(MessageAttachment ma) {
    // A null reference or any reference other than YOUTUBE plays in VideoActivity; only YOUTUBE
    // goes to an external viewer.
    if (ma.reference != null) {
      switch (ma.reference) {
        case YOUTUBE:
          openExternalViewer(ma.url, null);
          break;
        default:
          openVideoAttachment(ma.url);
      }
    } else {
      openVideoAttachment(ma.url);
    }
  }

  /**
   * All the UI elements contained in the basic row of a chat message.
   * Fields are null when the layout of the message type doesn't contain them.
   */
  private class ViewHolder {
    /**
     * The id of the message this row last showed. The fill methods compare it with the item being
     * bound to decide whether the current thumbnail can serve as the placeholder.
     */
    String messageId;
    /**
     * Fixed when the holder is created. updateView compares it with the item's type before
     * refilling.
     */
    int type;
    View top;
    TextView date;
    TextView sender;
    TextView status;
    TextView time;

    /**
     * findViewById returns null for ids missing from a layout, which is why optional fields such
     * as date and top can be null.
     */
    ViewHolder(final int type, View view) {
      this.type = type;
      top = view.findViewById(R.id.top_space);
      date = (TextView) view.findViewById(R.id.date);
      sender = (TextView) view.findViewById(R.id.sender);
      status = (TextView) view.findViewById(R.id.status);
      time = (TextView) view.findViewById(R.id.time);
    }
  }

  private class SystemMessageHolder extends ViewHolder {
    MessagingTextView body;

    SystemMessageHolder(int type, View view) {
      super(type, view);
      // System rows find their body under the same R.id.body id used by text rows.
      body = (MessagingTextView) view.findViewById(R.id.body);
    }
  }

  private class TextViewHolder extends ViewHolder {
    MessagingTextView body;
    View textLayout;

    TextViewHolder(int type, View view) {
      super(type, view);
      body = (MessagingTextView) view.findViewById(R.id.body);
      // The bubble container, which takes long presses outside the text itself.
      textLayout = view.findViewById(R.id.text_layout);
    }
  }

  private class AudioViewHolder extends ViewHolder {
    AudioClipView audio;

    AudioViewHolder(int type, View view) {
      super(type, view);
      // The audio layouts hold an AudioClipView under the id audionote.
      audio = (AudioClipView) view.findViewById(R.id.audionote);
    }
  }

  private class ImageViewHolder extends ViewHolder {
    ImageView image;

    ImageViewHolder(int type, View view) {
      super(type, view);
      image = (ImageView) view.findViewById(R.id.image);
    }
  }

  private class VideoViewHolder extends ViewHolder {
    ImageView video;

    VideoViewHolder(int type, View view) {
      super(type, view);
      video = (ImageView) view.findViewById(R.id.video);
    }
  }

  private class PlaceViewHolder extends ViewHolder {
    ImageView place;

    PlaceViewHolder(int type, View view) {
      super(type, view);
      place = (ImageView) view.findViewById(R.id.place);
    }
  }

  private class StickerViewHolder extends ViewHolder {
    ImageView sticker;

    StickerViewHolder(int type, View view) {
      super(type, view);
      sticker = (ImageView) view.findViewById(R.id.sticker);
    }
  }
}
