/*
 * Maps positions in a notification-frequency list to their default and to intervals in seconds.
 */
package com.obmeza.android.settings;

public class DeviceSettingsHelper
{

    /**
     * Parallel to FREQUENCY_LIST, so position 4 is "2 hours", or 7200, and positions outside 0 to
     * 4 throw.
     */
    private static final int[] FREQUENCY_VALUES = { 300, 900, 1800, 3600, 7200 };

    public static final String[] FREQUENCY_LIST = { "5 minutes", "15 minutes", "30 minutes", "1 hour", "2 hours" };

    public static boolean getDefaultBackgroundNotificationsOnSetting()
    {
        return false;
    }

    public static int getDefaultNotificationFrequencyPosition()
    {
        return 4;
    }

    public static int getNotificationFrequencyValueForPosition(int position)
    {
        return FREQUENCY_VALUES[position];
    }
}
