/*
 * Wraps the libphonenumber PhoneNumberUtil singleton to parse a phone number, optionally against a
 * two-letter region, and return its E.164 form, its region code or its national significant
 * number, or to check that a string is already exactly E.164. Each method returns null (or false)
 * for empty input or when parsing throws, logging the parse exception instead of propagating it.
 */
package com.obnezo.sdk.util;

import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public final class MsisdnUtils {

    private static final String TAG = "idtm_MsisdnUtils";

    /**
     * Returns null for an empty number or a parse failure. The region is upper-cased first, so
     * "us" works like "US". An empty region passes null, and libphonenumber then only accepts
     * numbers written with a leading '+'.
     */
    public static final String formatE164(String msisdn, String country) {
        String result = null;
        if(!TextUtils.isEmpty(msisdn)) {
            PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber ph = pnu.parse(msisdn, TextUtils.isEmpty(country) ? null : country.toUpperCase());
                result = pnu.format(ph, PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch(NumberParseException e) {
                Log.w(TAG, "NumberParseException normalizeNumber: " + msisdn + ", " + e.toString());
            }
        }
        return result;
    }

    /**
     * Parses like formatE164 but asks libphonenumber which region the parsed number belongs to, so
     * a number with a '+' prefix can resolve to a region other than the one passed in.
     */
    public static final String getRegionCode(String msisdn, String country) {
        String result = null;
        if(!TextUtils.isEmpty(msisdn)) {
            PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber ph = pnu.parse(msisdn, TextUtils.isEmpty(country) ? null : country.toUpperCase());
                result = pnu.getRegionCodeForNumber(ph);
            } catch(NumberParseException e) {
                Log.w(TAG, "NumberParseException getRegionCode: " + e.toString());
            }
        }
        return result;
    }

    /**
     * Returns the digits after the country code, so "+16502530000" gives "6502530000"; null on
     * empty input or parse failure.
     */
    public static final String getNationalNumber(String msisdn, String country) {
        String result = null;
        if(!TextUtils.isEmpty(msisdn)) {
            PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber ph = pnu.parse(msisdn, TextUtils.isEmpty(country) ? null : country.toUpperCase());
                result = pnu.getNationalSignificantNumber(ph);
            } catch(NumberParseException e) {
                Log.w(TAG, "NumberParseException getRegionCode: " + e.toString());
            }
        }
        return result;
    }

    /**
     * Parses with no default region, so only '+'-prefixed input can succeed, then requires the
     * input to equal its own E.164 rendering. "+16502530000" is true, while "+1 650-253-0000"
     * parses but formats without spaces and dashes, so it is false.
     */
    public static final boolean validateE164(String msisdn) {
        boolean result = false;
        if(!TextUtils.isEmpty(msisdn)) {
            PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber ph = pnu.parse(msisdn, null);
                String formatted = pnu.format(ph, PhoneNumberUtil.PhoneNumberFormat.E164);
                result = msisdn.equals(formatted);
            } catch(NumberParseException e) {
                Log.w(TAG, "NumberParseException validateE164: " + msisdn + ", " + e.toString());
            }
        }
        return result;
    }

}
