/*
 * Static helpers for capitalising text, building name initials, converting between epoch millis
 * and formatted date strings in local time or UTC, counting calendar days, generating random
 * numbers and strings, converting strings to and from bytes (UTF-8 by default) and rendering bytes
 * as hex. One shared Random backs all the random helpers.
 */
package com.obnezo.sdk.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public final class ValueUtils {

    private static final String TAG = "idtm_ValueUtils";

    // Constants
    public static final String UTF_8 = "UTF-8";
    /**
     * 86,400,000 ms; the long literal on the last factor makes the product a long.
     */
    public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000l;

    // Static Values
    public static final Date date = new Date();
    /**
     * The two random-string generators lock on this instance while they draw characters.
     */
    public static final Random random = new Random();

    // Static Arrays
    private static final char[] ID_CHARS = {
        'a', 'b', 'c', 'd', 'e', 'f',
        'A', 'B', 'C', 'D', 'E', 'F',
        '0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9'
    };

    public static String uppercase(String val) {
        // Only the first character changes: "john smith" becomes "John smith". Null and empty
        // input come back unchanged.
        return (val == null||val.length()==0) ? val :
            Character.toUpperCase(val.charAt(0)) + val.substring(1);
    }

    public static boolean isDialable(char c) {
        return ('0' <= c && c <= '9') || c == '*' || c == '#' || c == '+';
    }

    /**
     * Both calendars use the default time zone, so "same day" means the same local year and day of
     * year.
     */
    public static boolean isSameDay(long receiptMilis, long previousMilis) {
        Calendar cal0 = Calendar.getInstance();
        Calendar cal1 = Calendar.getInstance();

        cal0.setTime(new Date(receiptMilis));
        cal1.setTime(new Date(previousMilis));

        return (cal0.get(Calendar.YEAR) == cal1.get(Calendar.YEAR)) &&
                (cal0.get(Calendar.DAY_OF_YEAR) == cal1.get(Calendar.DAY_OF_YEAR));

    }

    /**
     * Non-lenient parsing rejects impossible dates such as "2021-02-30". parse(String) reads from
     * the start and does not require the whole string to be consumed, so trailing text after a
     * valid date still passes.
     */
    public static boolean isValidDateOfBirth(String dateOfBirth) {
    	boolean valid = false;
    	if(dateOfBirth != null) {
    		SimpleDateFormat dateParse = new SimpleDateFormat("yyyy-MM-dd");
    		dateParse.setLenient(false);
    		Date dateOfBirthValue = null;
    		try {
				dateOfBirthValue = dateParse.parse(dateOfBirth);
			} 
    		catch (ParseException e) {
				// Invalid Date of Birth
			}
    		valid = (dateOfBirthValue != null);
    	}
    	return valid;
    }

    /**
     * Reduces each timestamp to local midnight of its day and divides the gap by MILLIS_PER_DAY.
     * Rounding absorbs 23- or 25-hour daylight-saving days. 23:00 one day and 01:00 the next gives
     * 1, and the argument order does not matter because of the absolute value.
     */
    public static int getDaysBetween(long time0, long time1) {

        Calendar dateCal = Calendar.getInstance();
        Calendar dayCal = Calendar.getInstance();

        dateCal.clear();
        dateCal.setTimeInMillis(time0);

        // clear() before set() leaves hour, minute, second and millisecond at zero, so only the
        // date fields survive.
        dayCal.clear();
        dayCal.set(dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH));
        long dayTime0 = dayCal.getTimeInMillis();

        dateCal.clear();
        dateCal.setTimeInMillis(time1);

        dayCal.clear();
        dayCal.set(dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH));
        long dayTime1 = dayCal.getTimeInMillis();

        float dayCount = (float)Math.abs(dayTime0 - dayTime1) / (float)(MILLIS_PER_DAY);

        return Math.round(dayCount);

    }

    /**
     * Seconds precision with milliseconds dropped; the "Z" is appended as text because the pattern
     * has no zone field. Epoch 0 gives "1970-01-01T00:00:00Z".
     */
    public static String getUTCTimeString(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(time)) + "Z";
    }

    /**
     * Empty strings count as present: firstName "" and lastName "Smith" reach getInitials("",
     * "Smith") and yield "Sm".
     */
    public static String getInitials(String firstName, String lastName, String displayName) {
        String initials = "";

        if((firstName == null) && (lastName == null)) {
            initials = getInitials(displayName);
        }
        else if((firstName == null) && (lastName != null)) {
            initials = getInitials(lastName);
        }
        else if((firstName != null) && (lastName == null)) {
            initials = getInitials(firstName);
        }
        else {
            initials = getInitials(firstName, lastName);
        }

        return initials;
    }

    /**
     * Trims, splits on runs of whitespace and keeps the first and last words, so "Mary Ann Lee"
     * gives "ML" and "Cher" gives "Ch". Null or blank input gives "".
     */
    public static String getInitials(String val) {
        String initials = "";
        if(val != null) {
            val = val.trim();
        }
        if(val != null && val.length() != 0) {
            String[] names = val.split("\\s+");
            int count = names.length;
            String firstName = null;
            String lastName = null;
            if(count > 0) {
                firstName = names[0];
                if(count > 1) {
                    lastName = names[count-1];//Two names?  TODO: Handle middle names
                }
            }
            initials = getInitials(firstName, lastName);
        }
        return initials;
    }

    /**
     * With both names, takes one letter of each ("John", "Smith" gives "JS"). With only one, takes
     * up to its first two letters ("John" gives "Jo").
     */
    public static String getInitials(String val0, String val1) {
        StringBuilder sb = new StringBuilder();
        String fi = null;
        if(val0 != null && val0.length() > 0) {
            fi = val0.substring(0, val0.length() > 1 ? 2 : 1);
        }
        String li = null;
        if(val1 != null && val1.length() > 0) {
            li = val1.substring(0, val1.length() > 1 ? 2 : 1);
        }
        if(fi != null && li != null) {
            sb.append(fi.substring(0, 1));
            sb.append(li.substring(0, 1));
        }
        else if(fi != null) {
            sb.append(fi);
        }
        else if(li != null) {
            sb.append(li);
        }
        return sb.toString();
    }

    public static String getFileName(long time) {

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(time);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

        return dateFormat.format(cal.getTime());

    }

    public static String getSimpleDateString(long time) {

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(time);

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");

        return dateFormat.format(cal.getTime());

    }

    public static String getStandAloneDay(long time) {

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(time);

        // "cccc" is the stand-alone full weekday name in the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("cccc");

        return dateFormat.format(cal.getTime());

    }

    public static String getSimpleTimeString(Context context, long time) {

        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);

    }

    /**
     * Reverses getUTCTimeString. Parsing stops after the seconds, so a trailing "Z" is ignored.
     * The ParsePosition overload returns null instead of throwing, and null, empty or unparsable
     * input all yield 0.
     */
    public static long getUTCTimeValue(String date)
    {
        long milis = 0l;
        if(date != null && date.length() != 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = sdf.parse(date, new ParsePosition(0));
            if(d != null) {
                milis = d.getTime();
            }
        }
        return milis;
    }

    /**
     * Returns 0 to max inclusive. max must be at least 0, and Integer.MAX_VALUE wraps to a
     * negative bound; nextInt throws in both cases.
     */
    public static int randomInt(int max) {
        return random.nextInt(max + 1);
    }

    /**
     * A length of zero or less returns "".
     */
    public static String getRandomHexString(int length) {
        int r = ID_CHARS.length;
        StringBuilder sb = new StringBuilder();
        synchronized(random) {
            for(int i = 0; i < length; i++){
                sb.append(ID_CHARS[random.nextInt(r)]);
            }
        }
        return sb.toString();
    }

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder();
        synchronized (random) {
            for (int i = 0; i < length; i++) {
                // 0 to 9 map to digits, 10 to 35 to 'A' to 'Z', and 36 to 61 to 'a' to 'z': v=10
                // gives 'A' and v=61 gives 'z'.
                int v = random.nextInt(62);
                if (v < 10) {
                    sb.append((char) ('0' + v));
                } else if (v >= 10 && v < 36) {
                    sb.append((char) ('A' + (v - 10)));
                } else {
                    sb.append((char) ('a' + (v - 36)));
                }
            }
        }
        return sb.toString();
    }

    /**
     * An unsupported charset name falls back to the platform default charset. A null string throws
     * NullPointerException.
     */
    public static byte[] getBytes(String val, String name) {
        byte[] bytes = null;
        try {
            bytes = val.getBytes(name);
        } catch (UnsupportedEncodingException e) {
            bytes = val.getBytes();
        }
        return bytes;
    }

    public static byte[] getBytes(String val) {
        byte[] bytes = null;
        try {
            bytes = val.getBytes(UTF_8);
        } catch (UnsupportedEncodingException e) {
            bytes = val.getBytes();
        }
        return bytes;
    }

    /**
     * Same fallback as getBytes: an unknown charset name decodes with the platform default.
     */
    public static String getString(byte[] val, String name) {
        String result = null;
        try {
            result = new String(val, name);
        } catch (UnsupportedEncodingException e) {
            result = new String(val);
        }
        return result;
    }

    public static String getString(byte[] val) {
        String result = null;
        try {
            result = new String(val, UTF_8);
        } catch (UnsupportedEncodingException e) {
            result = new String(val);
        }
        return result;
    }

    /**
     * The separator goes only between items: [1, 2, 3] with "," gives "1,2,3". A null list returns
     * null, an empty one "", and a null element throws.
     */
    public static String join(List<Object> list, String code) {
        if(list != null) {
            StringBuilder sb = new StringBuilder();
            for(Object val : list) {
                if(sb.length() > 0) {
                    sb.append(code);
                }
                sb.append(val.toString());
            }
            return sb.toString();
        }
        return null;
    }
    
	/**
	 * Null or non-numeric input such as "12a" returns defaultVal.
	 */
	public static long parseLongValue(String val, long defaultVal) {
        try{
            if(val != null) {
                return Long.parseLong(val);
            }
        } catch(NumberFormatException e) {
            // TODO: Log error
        }
        return defaultVal;
    }
	
    /**
     * Writes two lowercase hex digits per byte, high nibble first: 0x3A gives "3a" and byte -1
     * gives "ff". The mask after >>> drops the sign-extended bits. The do-while runs exactly
     * twice, once per nibble.
     */
    public static String convertToHex( byte [] raw )
    {    	
    	StringBuilder hex = new StringBuilder();  
    	int two_halfs = 2;
    	for ( int b = 0; b < raw.length; b++ ) {
    		int halfbyte = (raw[b] >>> 4) & 0x0F;
    		int half_count = 0;
    		do {
    			if ( 0 <= halfbyte && halfbyte <= 9 )
    				hex.append( (char) ('0' + halfbyte) );
    			else
    				hex.append( (char) ('a' + (halfbyte - 10)) );
    			halfbyte = raw[b] & 0x0F;
    		} while((half_count++) < (two_halfs - 1));
    	}
    	return hex.toString();
    }
    
}
