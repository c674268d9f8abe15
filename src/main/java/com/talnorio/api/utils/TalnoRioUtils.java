package com.talnorio.api.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Static helpers of the TalnoRio client: phone numbers and e-mail addresses, the app's own
 * preferences, photos and hashes.
 */
public class TalnoRioUtils {

	private static final String LOG_TAG = "TalnoRio.TalnoRioUtils";

	private static final String PREFS_NAME = "com.talnorio.PREFERENCES";
	private static final String PREF_UDID = "udid";
	private static final String PREF_APPROVED_SMS_IMPORT = "approved_sms_import";
	private static final String PREF_SMS_IMPORT_DIALOG_SHOWN = "sms_import_dialog_shown";
	private static final String PREF_NOTIFIED_SMS = "notified_sms_";
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final String PREF_VERSION_CODE = "version_code";
	private static final String PREF_ASK_LIKE_ON_FACEBOOK = "ask_like_on_facebook";
	private static final String PREF_SIGNATURE_TEXT = "signature_text";
	private static final String PREF_SIGNATURE_ENABLED = "signature_enabled";
	private static final String PREF_NOTIFY_ALL_MESSAGES = "notify_all_messages";
	private static final String PREF_NOTIFICATIONS_ENABLED = "notifications_enabled";

	/** The like-on-Facebook dialog is offered from this launch on. */
	private static final int LIKE_ON_FACEBOOK_LAUNCHES = 5;

	/** User names the server gives accounts that have none of their own. */
	private static final String GENERATED_USERNAME_PREFIX = "user_";

	private static final Pattern EMAIL_PATTERN = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final Pattern PHONE_PATTERN = Pattern.compile("\\+?[0-9]{3,}");
	private static final Pattern PHONE_SEPARATORS = Pattern.compile("[\\s\\-().\\/]");

	/** Phone types as in ContactsContract.CommonDataKinds.Phone (index = type id). */
	private static final String[] PHONE_TYPES = { "custom", "home", "mobile", "work", "fax_work", "fax_home", "pager", "other",
			"callback", "car", "company_main", "isdn", "main", "other_fax", "radio", "telex", "tty_tdd", "work_mobile",
			"work_pager", "assistant", "mms" };
	private static final int PHONE_TYPE_OTHER = 7;

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// ----------------------------------------------------------------------------------- phones

	/**
	 * Country calling code of the SIM's (else the network's, else the locale's) country, without
	 * "+", e.g. "1" or "44".
	 */
	public static String getCountryDialingCode(Context context) {
		String iso = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				iso = tm.getSimCountryIso();
				if (iso == null || iso.length() == 0) {
					iso = tm.getNetworkCountryIso();
				}
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "No telephony country", e);
		}
		if (iso == null || iso.length() == 0) {
			iso = Locale.getDefault().getCountry();
		}
		int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase(Locale.US));
		return String.valueOf(code != 0 ? code : 1);
	}

	/**
	 * The device's own number, in international form when normalize is set; null when unknown.
	 */
	public static String getMsisdn(Context context, boolean normalize) {
		String number = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			number = tm != null ? tm.getLine1Number() : null;
		} catch (SecurityException e) {
			Log.w(LOG_TAG, "No permission to read the phone number", e);
		}
		if (number == null || number.length() == 0) {
			return null;
		}
		return normalize ? normalizePhone(number, getCountryDialingCode(context)) : number;
	}

	public static boolean isPhoneNumber(String text) {
		return isPhoneNumber(text, false);
	}

	/**
	 * A phone number is digits (3 or more) with an optional leading "+", separators aside.
	 *
	 * @param international true to accept only numbers that start with "+"
	 */
	public static boolean isPhoneNumber(String text, boolean international) {
		if (text == null) {
			return false;
		}
		String stripped = PHONE_SEPARATORS.matcher(text.trim()).replaceAll("");
		if (!PHONE_PATTERN.matcher(stripped).matches()) {
			return false;
		}
		return !international || stripped.startsWith("+");
	}

	public static boolean isEmailAddress(String text) {
		return text != null && EMAIL_PATTERN.matcher(text.trim()).matches();
	}

	/** The digits of text ("" for null). */
	public static String digitsOnly(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * International (E.164) form of a number dialled in the country with the given calling code;
	 * a number that starts with "+" or "00" keeps its own country. "" stays "".
	 */
	public static String normalizePhone(String number, String countryCode) {
		if (number == null) {
			return null;
		}
		String trimmed = number.trim();
		String digits = digitsOnly(trimmed);
		if (digits.length() == 0) {
			return digits;
		}
		if (trimmed.startsWith("+")) {
			return "+" + digits;
		}
		if (digits.startsWith("00")) {
			return "+" + digits.substring(2);
		}
		String code = digitsOnly(countryCode);
		if (code.length() == 0) {
			return digits;
		}
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			String region = util.getRegionCodeForCountryCode(Integer.parseInt(code));
			PhoneNumber parsed = util.parse(digits, region);
			return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
			// falls back to the plain form below
		} catch (NumberFormatException e) {
			// same
		}
		while (digits.startsWith("0")) {
			digits = digits.substring(1);
		}
		return "+" + code + digits;
	}

	public static String getPhoneTypeAsString(int type) {
		if (type >= 0 && type < PHONE_TYPES.length) {
			return PHONE_TYPES[type];
		}
		return PHONE_TYPES[PHONE_TYPE_OTHER];
	}

	public static int getPhoneTypeAsInt(String type) {
		if (type != null) {
			String t = type.trim().toLowerCase(Locale.US);
			for (int i = 0; i < PHONE_TYPES.length; i++) {
				if (PHONE_TYPES[i].equals(t)) {
					return i;
				}
			}
		}
		return PHONE_TYPE_OTHER;
	}

	/**
	 * The password of an account that signed up by phone (confirmed by a call) and so never chose
	 * one: derived from the number's digits.
	 */
	public static String getGeneratedPasswordForPhone(String phone) {
		if (phone == null) {
			return null;
		}
		return getMd5Hash("talnorio-phone:" + digitsOnly(phone)).substring(0, 16);
	}

	public static boolean isGeneratedUsername(String name) {
		return name != null && name.startsWith(GENERATED_USERNAME_PREFIX);
	}

	// ------------------------------------------------------------------------------ identifiers

	/**
	 * Device id sent on sign-up: the Android id, else a random id kept in the preferences.
	 */
	public static String getUDID(Context context) {
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Log.w(LOG_TAG, "No Android id", e);
		}
		if (id == null || id.length() == 0) {
			SharedPreferences prefs = getPrefs(context);
			id = prefs.getString(PREF_UDID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString(PREF_UDID, id).commit();
			}
		}
		return id;
	}

	public static String getVersionString(PackageManager pm) {
		try {
			PackageInfo info = pm.getPackageInfo("com.obmeza.android", 0);
			return info.versionName != null ? info.versionName : String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static List<String> getEmailAddressesFromAccounts(Context context) {
		List<String> result = new ArrayList<String>();
		try {
			for (Account account : AccountManager.get(context).getAccounts()) {
				if (isEmailAddress(account.name) && !result.contains(account.name)) {
					result.add(account.name);
				}
			}
		} catch (SecurityException e) {
			Log.w(LOG_TAG, "No permission to read accounts", e);
		}
		return result;
	}

	// ----------------------------------------------------------------------------------- hashes

	/** Lower-case hex MD5 of the UTF-8 bytes of text. */
	public static String getMd5Hash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(String.valueOf(text).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Checksum that identifies one SMS: address, body and time. */
	public static String getMd5ForSms(String address, String body, long time) {
		return getMd5Hash(address + "|" + body + "|" + time);
	}

	// ------------------------------------------------------------------------------------- JSON

	/** Epoch milliseconds or an ISO-8601 time; null when neither. */
	public static DateTime parseDateTimeFromString(String text) {
		if (text == null || text.length() == 0 || "null".equals(text)) {
			return null;
		}
		try {
			return new DateTime(Long.parseLong(text.trim()));
		} catch (NumberFormatException e) {
			try {
				return DateTime.parse(text.trim());
			} catch (IllegalArgumentException e2) {
				return null;
			}
		}
	}

	/** JSON null (or null) gives null; otherwise the value, which must be a String. */
	public static String stringOrNull(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		return (String) value;
	}

	/** The text "null" gives null. */
	public static String stringOrLiteralNull(String value) {
		return "null".equals(value) ? null : value;
	}

	// ----------------------------------------------------------------------------------- photos

	/**
	 * The photo at uri scaled down to fit width x height.
	 */
	public static Bitmap getPhotoThumbnail(Context context, Uri uri, int width, int height) throws IOException {
		ContentResolver cr = context.getContentResolver();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream in = cr.openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, bounds);
		} finally {
			in.close();
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, Math.max(width, height));
		in = cr.openInputStream(uri);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
		if (bitmap == null) {
			throw new IOException("Not an image: " + uri);
		}
		return scaleToFit(bitmap, width, height);
	}

	public static Bitmap rotatePhoto(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Rotation in degrees of a photo given by its media-store id or by its file path.
	 */
	public static int getPhotoOrientation(Context context, String idOrPath) {
		if (idOrPath == null) {
			return 0;
		}
		if (digitsOnly(idOrPath).equals(idOrPath)) {
			Cursor c = null;
			try {
				c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, MediaStore.Images.Media._ID + "=?",
						new String[] { idOrPath }, null);
				if (c != null && c.moveToFirst()) {
					return c.getInt(0);
				}
			} catch (Exception e) {
				Log.w(LOG_TAG, "No orientation for " + idOrPath, e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return 0;
		}
		try {
			int o = new ExifInterface(idOrPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (o) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Scales the photo at path to at most maxSize pixels a side, turns it upright and adds it to
	 * the media store.
	 *
	 * @return the content URI of the saved image, or null when it could not be saved
	 */
	public static String rotateAndSaveImage(ContentResolver cr, String path, String description, int maxSize)
			throws FileNotFoundException {
		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxSize);
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		bitmap = scaleToFit(bitmap, maxSize, maxSize);
		int degrees = 0;
		try {
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			degrees = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		} catch (IOException e) {
			// no EXIF data: keep as is
		}
		bitmap = rotatePhoto(bitmap, degrees);
		return MediaStore.Images.Media.insertImage(cr, bitmap, file.getName(), description);
	}

	private static int sampleSize(int width, int height, int max) {
		int sample = 1;
		while (max > 0 && (width / (sample * 2) >= max || height / (sample * 2) >= max)) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w <= width && h <= height) {
			return bitmap;
		}
		float scale = Math.min((float) width / w, (float) height / h);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
	}

	// ------------------------------------------------------------------------------ preferences

	public static boolean hasApprovedSMSImport(Context context) {
		return getPrefs(context).getBoolean(PREF_APPROVED_SMS_IMPORT, false);
	}

	public static void setHasApprovedSMSImport(Context context, boolean approved) {
		getPrefs(context).edit().putBoolean(PREF_APPROVED_SMS_IMPORT, approved).commit();
	}

	public static boolean hasSMSImportDialogBeenShown(Context context) {
		return getPrefs(context).getBoolean(PREF_SMS_IMPORT_DIALOG_SHOWN, false);
	}

	public static void setSMSImportDialogShown(Context context) {
		getPrefs(context).edit().putBoolean(PREF_SMS_IMPORT_DIALOG_SHOWN, true).commit();
	}

	public static boolean hasNotifiedSmsMessage(Context context, String conversationId) {
		return getPrefs(context).getBoolean(PREF_NOTIFIED_SMS + conversationId, false);
	}

	public static void setHasNotifiedSmsMessage(Context context, String conversationId) {
		getPrefs(context).edit().putBoolean(PREF_NOTIFIED_SMS + conversationId, true).commit();
	}

	public static void increaseLaunchCount(Context context) {
		SharedPreferences prefs = getPrefs(context);
		prefs.edit().putInt(PREF_LAUNCH_COUNT, prefs.getInt(PREF_LAUNCH_COUNT, 0) + 1).commit();
	}

	private static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** True when this version of the app runs for the first time. */
	public static boolean isAppUpdated(Context context) {
		return getPrefs(context).getInt(PREF_VERSION_CODE, -1) != getVersionCode(context);
	}

	public static void setAppUpdated(Context context) {
		getPrefs(context).edit().putInt(PREF_VERSION_CODE, getVersionCode(context)).commit();
	}

	/** True when the user allows it and the app has been launched often enough. */
	public static boolean displayLikeOnFacebook(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean(PREF_ASK_LIKE_ON_FACEBOOK, true) && prefs.getInt(PREF_LAUNCH_COUNT, 0) >= LIKE_ON_FACEBOOK_LAUNCHES;
	}

	public static void allowApplicationAskToLikeOnFacebook(Context context, boolean allow) {
		getPrefs(context).edit().putBoolean(PREF_ASK_LIKE_ON_FACEBOOK, allow).commit();
	}

	public static String getSignatureText(Context context, String defaultText) {
		return getPrefs(context).getString(PREF_SIGNATURE_TEXT, defaultText);
	}

	public static void setSignatureText(Context context, String text) {
		getPrefs(context).edit().putString(PREF_SIGNATURE_TEXT, text).commit();
	}

	public static boolean isSignatureEnabled(Context context) {
		return getPrefs(context).getBoolean(PREF_SIGNATURE_ENABLED, false);
	}

	public static void setSignatureEnabled(Context context, boolean enabled) {
		getPrefs(context).edit().putBoolean(PREF_SIGNATURE_ENABLED, enabled).commit();
	}

	public static boolean showNotificationsForAllMessages(Context context) {
		return getPrefs(context).getBoolean(PREF_NOTIFY_ALL_MESSAGES, false);
	}

	public static void setShowNotificationsForAllMessages(Context context, boolean all) {
		getPrefs(context).edit().putBoolean(PREF_NOTIFY_ALL_MESSAGES, all).commit();
	}

	public static boolean isNotificationsEnabled(Context context) {
		return getPrefs(context).getBoolean(PREF_NOTIFICATIONS_ENABLED, true);
	}

	public static void setNotificationsEnabled(Context context, boolean enabled) {
		getPrefs(context).edit().putBoolean(PREF_NOTIFICATIONS_ENABLED, enabled).commit();
	}
}
