package com.obnezo.sdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.UUID;

/**
 * Helper class for device data.
 */
public final class DeviceManager {

    /**
     * Gets the UDID for this device.
     *
     * The UDID is built from SHA1 hashes of the available device identifiers
     * (device id, WiFi MAC, SIM serial, line number), prefixed by a code telling
     * which combination was used.
     *
     * @return The UDID
     */
    public static String getUDID(Context context) {
        String deviceId = null;
        String wifiMac = null;
        String simSerial = null;
        String simPhone = null;

        String secret = "SECRET_PLACEHOLDER";

        // Get an instance of a telephony manager service
        TelephonyManager sysService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                String macaddr = info.getMacAddress();
                if  (macaddr != null) {
                    wifiMac = sha1(secret + macaddr);
                }
            }
        }
        if (sysService.getDeviceId() != null && !"000000000000000".equals(sysService.getDeviceId())) {
            deviceId = sha1(secret + sysService.getDeviceId());
        }

        String udid;
        if ((deviceId != null) && (wifiMac != null)) {
            udid = String.format("A1%s%s", deviceId, wifiMac);
        } else {
            // Device Id or Wifi mac are not available
            // Some other way to identify the device needed
            // Get the SIM card serial number instead of device Id
            String SIMSerial = sysService.getSimSerialNumber();
            if (SIMSerial != null && !"".equals(SIMSerial)) {
                simSerial = sha1(secret + SIMSerial);
            }
            if ((deviceId != null) && (simSerial != null)) {
                // Here we are replacing the WIFI Mac address by SIM serial number
                udid = String.format("A2%s%s", deviceId, simSerial);
            } else {
                // Also try using the msisdn of subscriber
                String msisdn = getMsisdn(context);
                if (msisdn != null) {
                    simPhone = sha1(secret + msisdn);
                }
                if ((deviceId != null) && (simPhone != null)) {
                    udid = String.format("A3%s%s", deviceId, simPhone);
                } else {
                    if ((simSerial != null) && (wifiMac != null)) {
                        udid = String.format("A4%s%s", simSerial, wifiMac);
                    } else {
                        if ((wifiMac != null) && (simPhone != null)) {
                            udid = String.format("A5%s%s", wifiMac, simPhone);
                        } else {
                            if ((simSerial != null) && (simPhone != null)) {
                                udid = String.format("A6%s%s", simSerial, simPhone);
                            } else {
                                if (simPhone != null) {
                                    udid =  String.format("A7%s%s", simPhone, sha1(secret + simPhone));
                                } else {
                                    // Finally we create UDID out of nothing
                                    // WARNING: the devices can get a different UDID for each call
                                    Random rnd = new Random();
                                    udid =  String.format("A8%s", new UUID(System.currentTimeMillis(), rnd.nextLong()).toString());
                                }
                            }
                        }
                    }
                }
            }
        }

        return udid;
    }

    private static String getMsisdn(Context context) {
        // Get an instance of a telephony manager service
        TelephonyManager sysService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return sysService.getLine1Number();
    }


    private static String sha1(String message) {
        if (message == null) {
            return null;
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");

            digest.update(getBytes(message));

            return convertToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Unable to create SHA1 digest", e);
        }
    }

    private static byte[] getBytes(String s) {
        byte[] retval;

        try {
            retval = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            retval = s.getBytes();
        }

        return retval;
    }

    private static String convertToHex(byte [] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }
}
