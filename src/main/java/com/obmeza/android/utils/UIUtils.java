/*
 * Static helpers for the Android UI layer. They cover an authentication check on the application
 * object and downscaling a content-URI photo to the user's resolution setting. They also colour or
 * make clickable every literal, case-insensitive match in a TextView, pick an avatar drawable from
 * an id hash, and format a timestamp as a relative or absolute string. The helpers do not depend
 * on each other, except that getTimeAgo uses the private isYesterday check and the shared weekdays
 * table.
 */
package com.obmeza.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.obmeza.android.TalnoRioApplication;
import com.obmeza.android.R;
import com.talnorio.api.TalnoRio;
import com.talnorio.api.IHTTPService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class UIUtils {
	
    /**
     * Weekday names for the default locale, read once when the class loads and indexed by
     * Calendar.DAY_OF_WEEK (SUNDAY through SATURDAY), so a later locale change is not reflected.
     */
    public static String[] weekdays = (new DateFormatSymbols()).getWeekdays();

    /**
     * Determines if the user has been authenticated. 
     * @return boolean
     */
    public static final boolean isAuthenticated(TalnoRioApplication activity) {
	    	// The result is true only when a non-null application has a user, exposes a service,
	    	// and that service's HTTP layer reports it is authenticated; any missing link yields
	    	// false.
	    	boolean isAuthenticated = false;
		if(activity != null) {
		    TalnoRio hd = activity.getTalnoRioService();
		    IHTTPService s = null;
		    if(hd != null) {
			s = hd.getHttpService();
		    }
			isAuthenticated = activity.hasUser() && s != null && s.isAuthenticated();
		}
    	return isAuthenticated;
    }

    
    /**
     * getResizedPhotoStream
     *
     * @param context
     * @param app
     * @param uri
     * @return inputStream to Bitmap.
     * @throws IOException
     */
    public static InputStream getResizedPhotoStream(Context context, TalnoRioApplication app, Uri uri) throws IOException {
	// Create approximate Bitmap
	InputStream is = null;
	ContentResolver content = context.getContentResolver();
	// The first pass decodes only the header (inJustDecodeBounds), so outWidth and outHeight are
	// known without allocating pixels; the URI is opened again later because each decode consumes
	// its stream.
	BitmapFactory.Options bfo = new BitmapFactory.Options();
	bfo.inJustDecodeBounds = true;
	bfo.inDither = false;
	bfo.inPreferredConfig = Bitmap.Config.RGB_565;
	InputStream boundsStream = content.openInputStream(uri);
	try {
	    BitmapFactory.decodeStream(boundsStream, null, bfo);
	} finally {
	    if(boundsStream != null) {
		boundsStream.close();
	    }
	}
	
	// Adjust the bitmap based on user specified photo settings
	int[] dim = app.getSettingsHelper().getCurrentUserPhotoResolutionOrDefault();
	// dim[0] is the width limit and dim[1] the height limit; only images that exceed either are
	// re-encoded, and smaller ones are returned as the provider's own stream.
	if(bfo.outWidth > dim[0] || bfo.outHeight > dim[1]) {
	    // The sample size grows by one until both divided dimensions fit. For a 4000x3000 photo
	    // and a 1024x768 limit, i=2 gives 2000x1500, i=3 gives 1333x1000 and i=4 gives 1000x750,
	    // so inSampleSize becomes 4.
	    int i=1;
	    int w = bfo.outWidth;
	    int h = bfo.outHeight;
	    int outw = w/i;
	    int outh = h/i;
	    // Determine sample size
	    while(outw > dim[0] || outh > dim[1]) {
		i++;
		outw = w/i;
		outh = h/i;
	    }
	    
	    // Adjust the quality based on sample size
	    bfo.inSampleSize = i;
	    // Turning bounds-only off makes this second decode produce a real bitmap, using the
	    // RGB_565 config set above.
	    bfo.inJustDecodeBounds = false;
	    InputStream decodeStream = content.openInputStream(uri);
	    Bitmap bmp;
	    try {
		bmp = BitmapFactory.decodeStream(decodeStream, null,
			bfo);
	    } finally {
		if(decodeStream != null) {
		    decodeStream.close();
		}
	    }
	    ByteArrayOutputStream f = new ByteArrayOutputStream(); 
	    // The downsampled bitmap is re-encoded as PNG into memory and returned as a byte stream,
	    // so in both branches the caller receives a stream it owns.
	    bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
	    is = new ByteArrayInputStream(f.toByteArray());
	} else {
	    is = content.openInputStream(uri);
	}
	
	return is;
    }
    
    /**
     * Utility method for highlighting every case-insensitive occurrence of the
     * passed in text (matched literally).
     * @param TextView textView
     * @param String pattern
     * @param int color
     */
    public static final void highlightWordWithColor
    (TextView textView, String pattern, int color) {
	// color is a colour resource id resolved through the view's Resources, not an ARGB value; a
	// negative id, a null view or an empty pattern leaves the text unchanged.
	if(textView == null || pattern == null || pattern.length() == 0 || color < 0) {
	    return;
	}
	String currentText = textView.getText().toString();
	// LITERAL makes characters such as '.' or '*' in the pattern match as themselves rather than
	// as regex syntax.
	int flags = Pattern.CASE_INSENSITIVE | Pattern.LITERAL;
	Pattern p = Pattern.compile(pattern, flags);
	Matcher m = p.matcher(currentText);	
	// The builder starts from a plain String, so any spans already on the TextView are dropped
	// when its text is replaced.
	SpannableStringBuilder builder = new SpannableStringBuilder(currentText);
	
	int start = 0;
	int end = 0;
	Context c = textView.getContext();
	Resources res = c.getResources();
	while(m.find()) {
		start = m.start();
		end = m.end();
		// A new span is created per match because setting the same span object again would move it
		// rather than add a second range.
		ForegroundColorSpan span = new ForegroundColorSpan(res.getColor(color));
		builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	textView.setText(builder);
    }
    
    /**
     * Utility method for making part of a string clickable
     * @param TextView textView
     * @param OnClickListener listener
     * @param String pattern
     * @param int color
     */
    public static final void highlightClickableWordWithColor(TextView textView, 
	    final View.OnClickListener listener, String pattern, int color) {
	if(textView == null || pattern == null || pattern.length() == 0 || color < 0) {
	    return;
	}
	String currentText = textView.getText().toString();
	int flags = Pattern.CASE_INSENSITIVE | Pattern.LITERAL;
	Pattern p = Pattern.compile(pattern, flags);
	Matcher m = p.matcher(currentText);	
	SpannableStringBuilder builder = new SpannableStringBuilder(currentText);
	
	int start = 0;
	int end = 0;
	while(m.find()) {
		start = m.start();
		end = m.end();
		// Each match gets its own span, but all of them forward to the same listener with the
		// clicked view; with a null listener the text is still styled but clicks do nothing.
		ClickableSpan span = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				if(listener != null) {
					listener.onClick(widget);
				}
			}
			
		};
		builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	textView.setText(builder);
	// Without LinkMovementMethod the TextView does not route touches to ClickableSpan, so onClick
	// would never fire.
	textView.setMovementMethod(LinkMovementMethod.getInstance());
	// ClickableSpan draws in the view's link colour, which is why the colour resource is applied
	// here rather than through a separate span.
	textView.setLinkTextColor(textView.getContext().getResources().getColor(color));
    }
    
    /**
     * Utility method for getting the avatar icon. Always use this method!!
     * @param String id
     * @param boolean singlePerson
     * @param boolean mobile
     * @param boolean useBWimage
     * @return int
     */
    public static final int getAvatarIconResource(String id, boolean singlePerson, 
	    boolean mobile, boolean useBWimage) {
	int resource = 0;
	// With no id there is nothing to hash, so the icon comes straight from the flags:
	// black-and-white wins, then single versus group, with mobile choosing the non-144 variant.
	if(id == null || id.length() == 0) {
	    if(useBWimage) {
		resource = com.obmeza.android.R.drawable.single_bw;
	    } else if(singlePerson) {
		resource = mobile ? com.obmeza.android.R.drawable.single_blue 
			: com.obmeza.android.R.drawable.single_blue_144;
	    } else {
		resource = mobile ? com.obmeza.android.R.drawable.group_blue
			: com.obmeza.android.R.drawable.group_blue_144;
	    }
	    
	} else {
	    // The black-and-white icon ignores singlePerson and mobile.
	    if(useBWimage) {
		resource = com.obmeza.android.R.drawable.single_bw;
		return resource;
	    }
	    // Choose an avatar between 1 and 5 inclusive
	    resource = mobile ? com.obmeza.android.R.drawable.single_blue 
		: com.obmeza.android.R.drawable.single_blue_144;
	    int mod = 5;
	    int i = id.hashCode();
	    // hashCode can be negative, so the remainder lies in -4..4, and abs plus one maps it to
	    // 1..5. For id "a", hashCode is 97 and 97 % 5 = 2, giving case 3: yellow for a single
	    // person, orange for a group. The same id always gets the same colour.
	    int j = i % mod;
	    j = Math.abs(j);
	    j+=1;
	    
	    switch(j) {
	    case 1 :
		if(singlePerson) {
		    resource = mobile ? com.obmeza.android.R.drawable.single_blue 
			    : com.obmeza.android.R.drawable.single_blue_144;
		} else {
		    resource = mobile ? com.obmeza.android.R.drawable.group_blue 
			    : com.obmeza.android.R.drawable.group_blue_144;
		}
		break;
	    case 2 :
		if(singlePerson) {
		    resource = mobile ? com.obmeza.android.R.drawable.single_green 
			    : com.obmeza.android.R.drawable.single_green_144;
		} else {
		    resource = mobile ? com.obmeza.android.R.drawable.group_green 
			    : com.obmeza.android.R.drawable.group_green_144;
		}
		break;
	    case 3 :
		if(singlePerson) {
		    resource = mobile ? com.obmeza.android.R.drawable.single_yellow 
			    : com.obmeza.android.R.drawable.single_yellow_144;
		} else {
		    resource = mobile ? com.obmeza.android.R.drawable.group_orange 
			    : com.obmeza.android.R.drawable.group_orange_144;
		}
		break;
	    case 4 :
		if(singlePerson) {
		    resource = mobile ? com.obmeza.android.R.drawable.single_purple 
			    : com.obmeza.android.R.drawable.single_purple_144;
		} else {
		    resource = mobile ? com.obmeza.android.R.drawable.group_purple 
			    : com.obmeza.android.R.drawable.group_purple_144;
		}
		break;
	    case 5 :
		if(singlePerson) {
		    resource = mobile ? com.obmeza.android.R.drawable.single_red 
			    : com.obmeza.android.R.drawable.single_red_144;
		} else {
		    resource = mobile ? com.obmeza.android.R.drawable.group_red 
			    : com.obmeza.android.R.drawable.group_red_144;
		}
		break;
	    }
	}
	
	return resource;
    }
    
    /**
     * Helper method for getting the time ago String:
     * If < 1 hour, display the minutes ago ("x minute(s) ago"), or "less than a minute ago".
     * If 1 to 11 hours, display the hours ago. ("x hour(s) ago")
     * Otherwise, if today or yesterday, display the time and denote TODAY or YESTERDAY.
     * If < 6 days, display the time and the day of the week. (ie: "5:50 PM Monday")
     * Otherwise, display the time and the date. (ie: "4:59 PM 16/7/12")
     * 
     * @param Context ctx
     * @param long when - time of this long
     * @return String
     */
    public static final String getTimeAgo(Context ctx, long when) {
	
	Calendar startDateTime = Calendar.getInstance();
	Calendar endDateTime = Calendar.getInstance();
	endDateTime.setTimeInMillis(when);
	// difference in milliseconds
	long milliseconds1 = startDateTime.getTimeInMillis();
	long milliseconds2 = endDateTime.getTimeInMillis();
	// diff is positive for past times, and diffMinutes is only the remainder after whole hours;
	// for example, 135 minutes ago gives diffHours 2 and diffMinutes 15.
	long diff = milliseconds1 - milliseconds2;
	long diffHours = diff /  (60 * 60 * 1000);
	long diffMinutes = diff / 60000 - (60 * diffHours);
	long diffSeconds = diff / 1000L;
	
	// Both day checks compare calendar days in the default time zone, not elapsed hours.
	boolean isToday = DateUtils.isToday(when);
	boolean isYesterday = isYesterday(when);
	
	// From 1 to 11 whole hours the hours plural is used; 12 or more hours fall through to the
	// calendar-based branches below.
	if(diffHours > 0 && diffHours < 12) {
	    return ctx.getResources().getQuantityString(
		    R.plurals.timestamp_hours_ago, (int) diffHours, diffHours);
	    
	} else if(diffHours <= 0) {
	    // Display the minutes ago
	    if(diffMinutes <= 0) {
		// This branch covers under one minute, and also any future time, since a negative diff
		// truncates to diffHours <= 0 and diffMinutes <= 0.
		return ctx.getString(R.string.timestamp_less_than_minute_ago);
	    } else {
		return ctx.getResources().getQuantityString(
			R.plurals.timestamp_minutes_ago, (int) diffMinutes, diffMinutes);
	    }
	    
	} else if(isToday) {
	    // This is reached only after at least 12 hours, so TODAY appears only for times from
	    // earlier the same day.
	    return ctx.getString(R.string.timestamp_today,
		    new DateTime(when).toString("h:mm aa"));
	    
	} else if(isYesterday) {
	    return ctx.getString(R.string.timestamp_yesterday,
		    new DateTime(when).toString("h:mm aa"));
	    
	} else if(startDateTime.getTimeInMillis() - when < 518400000) { // 6 days
	    // 518400000 ms is 6 x 86,400,000, i.e. six days; DAY_OF_WEEK from endDateTime indexes the
	    // weekdays table directly.
	    return new DateTime(when).toString("h:mm aa ") + weekdays[endDateTime.get
         (Calendar.DAY_OF_WEEK)];
	    
	} else {
	    
	    // The Joda pattern d/M/YY prints day and month without leading zeros and a two-digit year.
	    return new DateTime(when).toString("h:mm aa d/M/YY");
	}
    }
    
    /**
     * Maps a Calendar day constant to its localized string resource; any other value returns null.
     */
    private static final String getWeekDay(Context ctx, int day){
	
	switch(day) {
	case Calendar.SUNDAY:
	    return ctx.getString(R.string.timestamp_sunday);
	case Calendar.MONDAY:
	    return ctx.getString(R.string.timestamp_monday);
	case Calendar.TUESDAY:
	    return ctx.getString(R.string.timestamp_tuesday);
	case Calendar.WEDNESDAY:
	    return ctx.getString(R.string.timestamp_wednesday);
	case Calendar.THURSDAY:
	    return ctx.getString(R.string.timestamp_thursday);
	case Calendar.FRIDAY:
	    return ctx.getString(R.string.timestamp_friday);
	case Calendar.SATURDAY:
	    return ctx.getString(R.string.timestamp_saturday);
	}
	
        return null;
    }
    
    private static boolean isYesterday(long date){
    	
        Calendar cDate = Calendar.getInstance();
        cDate.setTimeInMillis(date);
        
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add handles month and year rollover, so comparing year and day-of-year is
        // enough even on the first day of a year.
        yesterday.add(Calendar.DATE, -1);
        
        return yesterday.get(Calendar.YEAR) == cDate.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == cDate.get(Calendar.DAY_OF_YEAR);
    }
}
