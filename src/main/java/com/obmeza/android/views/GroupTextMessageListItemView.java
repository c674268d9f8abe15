/*
 * Binds one group chat message into a list row: setDirectMessage looks up child views in the
 * supplied content view and fills in the sender name, timestamp, body, place, attachment and
 * avatar. It also wires click handlers that open the venue, photo, media or profile screens. A
 * shared Handler runs two Runnables on the thread that built the view: one turns a pink highlight
 * on a fresh incoming message back to white, the other rewrites the relative timestamp every 10
 * seconds and reschedules itself. Both Runnables are cancelled when the row is bound again or
 * detached, so a reused view never keeps updating an earlier message. Body text goes through
 * getBodyWithEmoticons, which underlines matched words, replaces smiley codes with images and
 * renders them through the inner ImageGetter.
 */
package com.obmeza.android.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.R;
import com.obmeza.android.activity.ContactProfileActivity;
import com.obmeza.android.activity.VenueTabActivity;
import com.obmeza.android.activity.ViewPhotoActivity;
import com.obmeza.android.resources.helpers.MessageHelper;
import com.obmeza.android.utils.UIUtils;
import com.talnorio.api.resources.Magic;
import com.talnorio.api.resources.WordsMatched;
import com.talnorio.api.resources.interfaces.IAttachment;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPlace;
import com.talnorio.cache.manager.ImageCache;

import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GroupTextMessageListItemView extends RelativeLayout
{
	private static final String LOG_TAG = "TalnoRio.GroupTextMessageListItemView";

	/**
	 * The message currently bound. The timestamp updater and the avatar click listener read it
	 * when they run, and it is cleared on rebind and detach.
	 */
	protected IMessage chatMessage;
	/**
	 * Bubble container whose background switches between pink and white. It is null when the
	 * content view has no such child, and every use checks for that.
	 */
	LinearLayout layout;
	private TextView mDateTextView;
	// UI timer tasks
	private final Runnable mUpdateUITimerTask = new Runnable() {
		public void run() 
		{
			if (layout != null)
				layout.setBackgroundResource(R.drawable.white_bubble);
		}
	};
	private final Handler mHandler = new Handler();
	/**
	 * Reschedules itself. The chain stops when the id marks the message as pending or failed, when
	 * a field it reads has been cleared, or when its callbacks are removed.
	 */
	private Runnable mTimeStampUpdater = new Runnable() {
		public void run() {
			// make sure that the message is already sent.
			if (mDateTextView != null && chatMessage != null && chatMessage.getId() != null && 
					!chatMessage.getId().startsWith("Pending_") &&
					!chatMessage.getId().startsWith("Failed"))
			{
				mDateTextView.setText(UIUtils.getTimeAgo(mDateTextView.getContext(), chatMessage.getCreatedOn().getMillis()));
				// update the timestamp every 10 seconds.
				mHandler.postDelayed(this, 10000);
			}

		}
	};
	
	public GroupTextMessageListItemView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	public IMessage getDirectMessage() {
		return chatMessage;
	}
	
	/**
	 * All child views are found in contentView, not in this view. The method posts to and cancels
	 * callbacks on mHandler, so it must run on the handler's thread.
	 */
	public void setDirectMessage(
			final TalnoRioApplication app, 
			final View contentView, 				
			final IMessage message, 
			final Magic magic)
	{
		// Pending tasks from an earlier binding are cancelled first; without this, a reused row
		// would keep highlighting or retiming the previous message.
		if (mHandler != null)
		{
			mHandler.removeCallbacks(mTimeStampUpdater);
			mHandler.removeCallbacks(mUpdateUITimerTask);
		}
		chatMessage = null;
		layout = null;
		mDateTextView = null;

		chatMessage = message;

		TextView loginTextView;
		TextView bodyTextView;
		TextView placeTextView;
		ImageView avatarIcon;

		layout = (LinearLayout) contentView.findViewById(R.id.conversation_list_2nd_layout);
		long now = new DateTime().getMillis();

		boolean isMyMessage = MessageHelper.isBelongsToSender(message, app.getSignedInUser());
		// An incoming message at most 3 seconds old gets highlighted, and the reset waits only for
		// what is left of that window. For example, a message created 1200 ms ago is reset after
		// 3000 - 1200 = 1800 ms.
		if (message.getCreatedAtTimestamp() + 3000 >= now &&
				!isMyMessage)
		{
			// this message is a new messages. lets highlight its background and set up timer to reset its background after a delay.
			if (layout != null)
				layout.setBackgroundResource(R.drawable.pink_bubble);
			mHandler.postDelayed( mUpdateUITimerTask,
					3000 - (now -  message.getCreatedAtTimestamp()));
		}
		else
		{
			// Own messages keep whatever background they already have; only older incoming
			// messages are set back to white here.
			if (!isMyMessage)
			{
				mHandler.removeCallbacks(mUpdateUITimerTask);
				if (layout != null)
					layout.setBackgroundResource(R.drawable.white_bubble);
			}
		}

		loginTextView = (TextView) contentView.findViewById(R.id.conversation_list_item_login_text);
		mDateTextView = (TextView) contentView.findViewById(R.id.conversation_list_item_date_text);
		bodyTextView = (TextView) contentView.findViewById(R.id.conversation_list_item_body_text);
		placeTextView = (TextView) contentView.findViewById(R.id.conversation_list_item_place_text);
		avatarIcon = (ImageView) contentView.findViewById(R.id.conversation_list_avatar);

		if (mDateTextView != null)
		{
			// clicking the timestamp shows the full date and stops the relative-time updates
			mDateTextView.setClickable(true);
			mDateTextView.setOnClickListener(new OnClickListener() { 
				public void onClick(View v) 
				{
					((TextView) v).setText(
							(new DateTime(message.getCreatedOn(), DateTimeZone.getDefault())
							.toString("yyyy-MM-dd HH:mm:ss")));
					if (mHandler != null)
					{
						mHandler.removeCallbacks(mTimeStampUpdater);
					}
				}
			});

			// Pending and failed ids get a status label and no updater. Only sent messages show a
			// relative time and start the 10-second refresh.
			long created = message.getCreatedAtTimestamp();

			if (message.getId().contains("Pending_"))
			{
				mDateTextView.setText(R.string.conversation_pending_message);
			}
			else if (message.getId().contains("Failed"))
			{
				mDateTextView.setText(R.string.conversation_failed_message);
			}
			else
			{
				mDateTextView.setText(UIUtils.getTimeAgo(app, created));

				// Start the UI update timer
				mHandler.postDelayed( mTimeStampUpdater, 10000);
			}
		}

		if (loginTextView != null)
		{
			// Own messages show the localized "me" string. Other messages show the sender's
			// display name, or empty text when no sender is attached.
			if (MessageHelper.isBelongsToSender(message, app.getSignedInUser()))
			{
				loginTextView.setText(getResources().getText(R.string.me));
			}
			else
			{
				loginTextView.setText(message.getSender() != null ? message.getSender().getDisplayName() : "");
			}
		}

		// A null or empty body hides the body view. Linkify.ALL makes web URLs, email addresses,
		// phone numbers and map addresses in the rendered body clickable. Words matched by magic,
		// when it is given, are underlined.
		if (message.getBody() != null && message.getBody().length() >= 1)
		{
			bodyTextView.setVisibility(View.VISIBLE);
			bodyTextView.setAutoLinkMask(Linkify.ALL);
			if (magic != null)
			{
				bodyTextView.setText(getBodyWithEmoticons(message.getBody(), magic.mMatchedWords));
			}
			else
			{
				bodyTextView.setText(getBodyWithEmoticons(message.getBody(), null));
			}
		}
		else
		{
			bodyTextView.setVisibility(View.GONE);
		}

		if (placeTextView != null)
		{
			View place = contentView.findViewById(R.id.place);
			IPlace messagePlace = message.getPlace();
			// The place row appears only when the place has an id. That id is stored as the text
			// view's tag and read back on click to open the venue screen; if the service reports
			// that it is offline, a growl is shown instead.
			if (messagePlace != null && messagePlace.getId() != null)
			{
				place.setVisibility(View.VISIBLE);
				// Auto-linking is turned off so the place name stays plain text.
				placeTextView.setAutoLinkMask(0);
				placeTextView.setText(messagePlace.getName());
				placeTextView.setTag(messagePlace.getId());

				final TalnoRioApplication localapp = app;
				final TextView placeText = placeTextView;
				place.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!localapp.getTalnoRioService().isOnline()) {
							localapp.growl(localapp, R.string.not_online);
						}
						else 
						{
							String placeid = (String) placeText.getTag();
							Intent intent = new Intent(getContext(),
									VenueTabActivity.class);
							intent.putExtra("place_id_extra", placeid);
							getContext().startActivity(intent);
						}
					}
				});

				// Clears any long-click listener left from an earlier binding of this row.
				place.setOnLongClickListener(null);
			}
			else
			{
				place.setVisibility(View.GONE);
			}
		}

		final ImageView attachmentIcon = (ImageView) contentView.findViewById(R.id.conversation_list_item_image);

		final IAttachment attachment = message.getAttachment();
		if (attachment != null)
		{
			final String type = attachment.getType();
			// Video, audio and octet types get a fixed icon and open in an outside viewer. Every
			// other type, including a null type, is handled as an image with a thumbnail.
			if (type != null && (type.contains("video") || type.contains("audio") || type.contains("octet")))
			{
				attachmentIcon.setAdjustViewBounds(true);
				attachmentIcon.setVisibility(View.VISIBLE);

				int iconResource;
				// Audio gets the audio icon; video and octet types both use the video icon.
				if (type.contains("audio"))
				{
					iconResource = R.drawable.audioclip_icon;
				}
				else
				{
					iconResource = R.drawable.video_icon;
				}

				attachmentIcon.setImageResource(iconResource);

				attachmentIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) 
					{
						try
						{
							try
							{
								Intent i = new Intent(Intent.ACTION_VIEW);
								Uri data = Uri.parse(attachment.getUrl());
								// For octet types only the URI is sent, so the system resolves a
								// handler from the URI alone. Other types also pass the MIME type.
								if (type.contains("octet"))
								{
									i.setData(data);
								}
								else
								{
									i.setDataAndType(data, type);
								}
								getContext().startActivity(i);
							}
							catch (ActivityNotFoundException doh)
							{
								// no viewer for the typed data, retry with the plain URL
								Intent i = new Intent(Intent.ACTION_VIEW);
								Uri data = Uri.parse(attachment.getUrl());
								i.setData(data);
								getContext().startActivity(i);
							}
						}
						catch (ActivityNotFoundException doh)
						{
							// Reached when the retry with the plain URL also finds no activity.
							Toast.makeText(getContext(), "Attachment type is not supported", Toast.LENGTH_LONG).show();
						}
					}
				});

				attachmentIcon.setOnLongClickListener(null);
			}
			else
			{
				attachmentIcon.setAdjustViewBounds(true);
				attachmentIcon.setVisibility(View.VISIBLE);
				
				// The thumbnail URL falls back to the full attachment URL when it is null or
				// empty.
				String url = message.getAttachment().getThumbnailUrl();
				if (url == null || url.length() == 0)
				{
					url = message.getAttachment().getUrl();
				}
				
				attachmentIcon.setTag(url);

				ImageCache.getInstance().fetchAndDisplayImage(
						url,
						attachmentIcon, android.R.drawable.gallery_thumb);

				attachmentIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Taps on pending or failed messages do nothing. For a sent message, the
						// full attachment URL, not the thumbnail, is passed under the place_object
						// extra.
						if (message.getId().contains("Pending_") || message.getId().contains("Failed"))
						{
							return;
						}
						String photouri = message.getAttachment().getUrl();
						Intent i = new Intent(getContext(), ViewPhotoActivity.class);
						i.putExtra("place_object", photouri);
						getContext().startActivity(i);
					}
				});

				attachmentIcon.setOnLongClickListener(null);
			}
		}
		else
		{
			if (attachmentIcon != null)
			{
				attachmentIcon.setVisibility(View.GONE);
			}
		}

		if (message.getSender() != null && avatarIcon != null)
		{
			String senderAvatarUrl = message.getSender().getAvatarUrl();
			// The default avatar resource is chosen from the sender id. A message without a sender
			// gets the resource for a null id in the else branch.
			int defaultIcon = UIUtils.getAvatarIconResource(message.getSender().getId(), true, true, false);
			
			avatarIcon.setTag(senderAvatarUrl);
			
			ImageCache.getInstance().fetchAndDisplayImage(
					senderAvatarUrl,
					avatarIcon, defaultIcon);

			avatarIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
					// Reads chatMessage when clicked instead of the captured message, so it
					// follows the row's current binding.
					if (chatMessage.getSender() != null) {										
						Intent intent = new Intent(getContext(),
								ContactProfileActivity.class);
						intent.putExtra("person_name_extra", chatMessage.getSender().getDisplayName());
						intent.putExtra("person_id_extra", chatMessage.getSender().getId());
						intent.putExtra("com.brightkite.android.api.resources.GroupTextMessage.conversationid", chatMessage.getConversation().getId());
						intent.putExtra("profile/opendedFromChat", true);
						getContext().startActivity(intent);
					}
				}
			});
		}
		else
		{
			if (avatarIcon != null)
			{
				int defaultIcon = UIUtils.getAvatarIconResource(null, true, true, false);
				avatarIcon.setImageResource(defaultIcon);
			}
		}
	}
	/**
	 * Inflates the row layout and casts its root, which must therefore be this class.
	 */
	public static GroupTextMessageListItemView inflate(final Context context)
	{
		final View inflatedView = View.inflate(context, R.layout.group_text_message_list_item, null);
		return (GroupTextMessageListItemView) inflatedView;
	}
	/**
	 * Stops both timers and drops the references, so no posted task touches this row once it has
	 * left the window.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (mHandler != null)
		{
			mHandler.removeCallbacks(mTimeStampUpdater);
			mHandler.removeCallbacks(mUpdateUITimerTask);			
		}
		chatMessage = null;
		layout = null;
		mDateTextView = null;
	}

	/**
	 * Returns null for a null body. Otherwise it works in three stages: it wraps matched words in
	 * escaped underline markers, then escapes the text and swaps smileys for img tags, and finally
	 * turns the markers into real u tags and parses the result with Html.fromHtml.
	 */
	public Spanned getBodyWithEmoticons(String aRawBody, List<WordsMatched> wms)
	{
		Spanned bodyWithEmoticons = null;
		if (aRawBody != null)
		{
			String body = aRawBody;
			if (wms != null)
			{
				// mark matched words so they can be underlined after escaping
				for (WordsMatched wm : wms)
				{
					if (wm != null && wm.mMatch != null)
					{
						// Both the search and the replace ignore case: in "Hello hello" with
						// match "hello", both words get wrapped.
						int start = body.toLowerCase().indexOf(wm.mMatch.toLowerCase());
						if (start >= 0)
						{
							int end = start+wm.mMatch.length();							
							if (start >= 0 && end - start == wm.mMatch.length() && end <= body.length())
							{
								String tmp = body.substring(start, end);
								// The marker is written in escaped form with a trailing 1, so the
								// later escaping of "<" leaves it intact; the last two
								// replacements turn it into <u> and </u>. For body "hi Bob" and
								// match "bob", the body becomes "hi &lt;u&gt;1Bob&lt;/u&gt;1".
								body = Pattern.compile(Pattern.quote(tmp), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(body).replaceAll("&lt;u&gt;1$0&lt;/u&gt;1");
							}
						}
					}
				}
			}
			
			// The order matters. "<" is escaped first, which is why hearts are matched as "&lt;3".
			// Newlines become <br> because HTML collapses them. The colon of URLs is
			// encoded so ":/" inside a link is not read as a smiley. The forms with ">" and "O" go
			// before the plain ":)" forms so the shorter pattern does not take their tail.
			String formattedBody = body.replaceAll("<", "&lt;").replaceAll("(?:\n|\r\n)", "<br>").replaceAll("http://", "http&#58;//")
				.replaceAll("https://", "https&#58;//")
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
				.replaceAll("&lt;u&gt;1", "<u>").replaceAll("&lt;/u&gt;1", "</u>");

			// ImageGetter resolves each img source; no tag handler is passed.
			bodyWithEmoticons = Html.fromHtml(formattedBody, 
					new ImageGetter(), null);			
		}
		return bodyWithEmoticons;
	}

	/**
	 * Resolves only the names smiley_1.png to smiley_16.png and returns null for any other source.
	 * Each drawable gets 30 by 30 bounds, because the inline image is drawn at the drawable's
	 * bounds.
	 */
	private class ImageGetter implements Html.ImageGetter 
	{
		public Drawable getDrawable(String source) {
			int id = -1;
			if (source.equals("smiley_1.png"))
			{
				id = R.drawable.smiley_1;
			}
			else if (source.equals("smiley_2.png"))
			{
				id = R.drawable.smiley_2;
			}
			else if (source.equals("smiley_3.png"))
			{
				id = R.drawable.smiley_3;
			}
			else if (source.equals("smiley_4.png"))
			{
				id = R.drawable.smiley_4;
			}
			else if (source.equals("smiley_5.png"))
			{
				id = R.drawable.smiley_5;
			}
			else if (source.equals("smiley_6.png"))
			{
				id = R.drawable.smiley_6;
			}
			else if (source.equals("smiley_7.png"))
			{
				id = R.drawable.smiley_7;
			}
			else if (source.equals("smiley_8.png"))
			{
				id = R.drawable.smiley_8;
			}
			else if (source.equals("smiley_9.png"))
			{
				id = R.drawable.smiley_9;
			}
			else if (source.equals("smiley_10.png"))
			{
				id = R.drawable.smiley_10;
			}
			else if (source.equals("smiley_11.png"))
			{
				id = R.drawable.smiley_11;
			}
			else if (source.equals("smiley_12.png"))
			{
				id = R.drawable.smiley_12;
			}
			else if (source.equals("smiley_13.png"))
			{
				id = R.drawable.smiley_13;
			}
			else if (source.equals("smiley_14.png"))
			{
				id = R.drawable.smiley_14;
			}
			else if (source.equals("smiley_15.png"))
			{
				id = R.drawable.smiley_15;
			}
			else if (source.equals("smiley_16.png"))
			{
				id = R.drawable.smiley_16;
			}
			else
			{
				return null;
			}
			Drawable d = getResources().getDrawable(id);
			d.setBounds(0, 0, 30, 30);
			return d;
		}
	}
}
